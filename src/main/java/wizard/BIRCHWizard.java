/*
 * Builds a Swing frame that asks for an install directory, an administrator e-mail, new install
 * versus update, and minibirch, then runs the installation from it. The Install button checks the
 * fields, creates the directory and an OutputConsole that logs to install.log inside it, hides the
 * frame and hands every option to run() on a new thread. run() first gets every archive in
 * ARCHIVES order, copying it from the install disc or downloading it, then unpacks them all, then
 * calls Install.run_pyinstall. The Cancel button and closing the window both go to Main.cancel().
 */
package wizard;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import install.BIRCHIO;
import install.Install;
import install.Main;
import install.OutputConsole;

/**
 * This class is the install wizard: it asks for the install options, then fetches (or copies from the install disc)
 * the BIRCH archives, unpacks them and runs the BIRCH setup scripts, logging every step to an output console.
 */
public class BIRCHWizard extends JFrame
{
	private static final long serialVersionUID = 1L;

	/** The archives of a BIRCH distribution, in the order they are installed */
	private static final String[] ARCHIVES = {"framework", "binaries"};

	/**
	 * Package-private: BIRCHWizardTest fills these fields, ticks minibirch and clicks
	 * installButton directly.
	 */
	JTextField installDirField = new JTextField(25);
	JTextField emailField = new JTextField(25);
	JRadioButton newInstall = new JRadioButton("New install", true);
	JRadioButton update = new JRadioButton("Update an existing install");
	JCheckBox minibirch = new JCheckBox("minibirch");
	JButton installButton = new JButton("Install");
	JButton cancelButton = new JButton("Cancel");

	/**
	 * Creates and shows the wizard page; cancelling or closing it cancels the installation.
	 */
	public BIRCHWizard() {
		super("BIRCH " + Main.VERSION + " installer for " + Main.PLATFORM + (Main.DISC_INSTALL ? " (install disc)" : ""));

		JButton browse = new JButton("Browse...");
		// The chooser accepts only directories, and the field changes only when a folder is
		// approved, so cancelling the dialog keeps any text already typed.
		browse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				installDirField.setText(chooser.getSelectedFile().getAbsolutePath());
		});
		// The group makes the two radio buttons exclusive, and newInstall starts selected, so
		// exactly one is on and newInstall.isSelected() alone tells which was chosen.
		ButtonGroup kind = new ButtonGroup();
		kind.add(newInstall);
		kind.add(update);

		JPanel dirPane = new JPanel(new BorderLayout());
		dirPane.add(installDirField, BorderLayout.CENTER);
		dirPane.add(browse, BorderLayout.EAST);
		// Zero rows lets the grid grow as needed with two columns: the seven components fill four
		// rows, and minibirch sits alone in the left cell of the last one.
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.add(new JLabel("Install directory:"));
		fields.add(dirPane);
		fields.add(new JLabel("Administrator e-mail:"));
		fields.add(emailField);
		fields.add(newInstall);
		fields.add(update);
		fields.add(minibirch);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(installButton);
		buttons.add(cancelButton);
		installButton.addActionListener(e -> install());
		cancelButton.addActionListener(e -> Main.cancel());

		// Closing the window then does nothing by itself; the listener below routes it to
		// Main.cancel(), the same action as the Cancel button.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				Main.cancel();
			}
		});
		add(fields, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setVisible(true);
	}

	/**
	 * Checks the options, opens the output console and starts the installation on a worker thread.
	 */
	private void install() {
		// Trimming first means a field holding only spaces counts as empty.
		String dir = installDirField.getText().trim();
		String email = emailField.getText().trim();
		if(dir.isEmpty() || email.isEmpty()) {
			// When both fields are empty, only the directory is named.
			JOptionPane.showMessageDialog(this, (dir.isEmpty() ? "The install directory" : "The administrator e-mail") + " is empty.");
			return;
		}
		// Nothing touches the disk until both fields pass, so an empty field leaves no directory
		// behind.
		File installDir = new File(dir);
		// The result of mkdirs is ignored: if the directory cannot be made, opening install.log
		// throws a FileNotFoundException, and the catch below reports it.
		installDir.mkdirs();
		OutputConsole console;
		try {
			console = new OutputConsole(new FileOutputStream(new File(installDir, "install.log")));
		}
		catch(IOException ioe) {
			JOptionPane.showMessageDialog(this, "Cannot write the install log: " + ioe.getMessage());
			return;
		}
		setVisible(false);
		// The options are read here on the event thread, so the worker never touches the Swing
		// components.
		boolean firstInstall = newInstall.isSelected();
		boolean mini = minibirch.isSelected();
		// The work runs off the event dispatch thread, so the frame and the console stay
		// responsive during long downloads.
		new Thread(() -> run(console, installDir, email, firstInstall, mini)).start();
	}

	/**
	 * Gets the archives, unpacks them into the install directory and runs the setup scripts.
	 */
	private static void run(OutputConsole console, File installDir, String email, boolean firstInstall, boolean minibirch) {
		try {
			// Every archive is fetched before any is unpacked, so a failure to get binaries stops
			// the install before framework is unpacked.
			for(String name : ARCHIVES) {
				File archive = new File(installDir, name + ".tar.gz");
				console.setProgressTask(name);
				boolean got;
				if(Main.DISC_INSTALL) {
					console.println("Copying " + name + " from the install disc");
					got = BIRCHIO.copy(new File(BIRCHIO.JAR_PATH, name + ".tar.gz"), archive, console, true);
				}
				else if(Main.VERSION == null || Main.VERSION.isEmpty()) {
					console.println("The current BIRCH version is unknown, nothing can be downloaded");
					got = false;
				}
				else {
					// Only the binaries archive is per platform: the requested paths are BASE_URL
					// + VERSION + "/framework.tar.gz" and BASE_URL + VERSION + "/binaries-" +
					// PLATFORM + ".tar.gz".
					String remote = name.equals("binaries") ? "binaries-" + Main.PLATFORM : name;
					got = BIRCHIO.wget(new URL(Main.BASE_URL + Main.VERSION + "/" + remote + ".tar.gz"), archive, console, true);
				}
				// Returning still runs the finally block, which closes the console, but
				// console.finished() is never called on this path.
				if(!got) {
					console.println("Could not get " + archive + ", the installation stops here");
					return;
				}
			}
			for(String name : ARCHIVES) {
				console.println("Unpacking " + name);
				BIRCHIO.untar(name, installDir, console);
				// File.delete returns false without throwing when name.tar is absent.
				new File(installDir, name + ".tar").delete();
			}
			Install.run_pyinstall(installDir, console, email, firstInstall, minibirch);
			console.println("The installation finished.");
			// finished() is reached only after every archive was unpacked and the setup scripts
			// returned without throwing.
			console.finished();
		}
		catch(Exception e) {
			// This also catches a MalformedURLException from building the download URL and any
			// runtime error, so the log always ends with one of the two closing lines.
			console.exception(e);
			console.println("The installation failed.");
		}
		finally {
			// The console is closed on success, on failure and on the early return when an archive
			// is missing.
			console.close();
		}
	}
}
