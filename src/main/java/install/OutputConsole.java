package install;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This class is the "logger" window that catches error messages and updates user about the installation progress.
 * It also has a progress bar showing users how far the current download/install task has progressed.
 *
 *
 */
public class OutputConsole extends JFrame
{
	private JTextArea textConsole = new JTextArea()
	{{
		setEditable(false);
	}};
	private JProgressBar progressBar = new JProgressBar(0, 100);
	private static final long serialVersionUID = 1L;
	private String task = "";
	
	private boolean finished = false;
	
	/** Glues the hitting of the close button to cancelling the installation, or exiting once it is finished */
	private final WindowListener CLOSE_WINDOW = new WindowAdapter()
	{
		@Override
		public synchronized void windowClosing(WindowEvent event)
		{
			if(!finished)
				Main.cancel();
			else
				System.exit(0);
		}
	};

	private PrintWriter logwriter;
	private OutputStream logstream;
	
	/**
	 * This method creates the window necessary for user output.  It contains the progress bar and error output
	 * and creates the necessary hooks necessary to catch the "window_close" signal.
	 *
	 * This is also what we divert all error and progress messages too so that the output console acts as the single view
	 * visible to the user about the installation process.
	 * @param logstream the stream where we write the installation output log to
	 */
	public OutputConsole(OutputStream logstream) {
		// Initialize gui
		super("Getbirch BIRCH Installer Console");
		
		// Capture stuff we print to this console and write it to the log stream
		this.logwriter = new PrintWriter(logstream, true);
		this.logstream = logstream;
		
		System.out.println("Starting output console");

		JPanel mainPane = new JPanel();
		
		// Setup the progress bar
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		progressBar.setIndeterminate(true);
		mainPane.setLayout(new BorderLayout());
		mainPane.add(new JScrollPane(textConsole, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS), BorderLayout.CENTER);
		mainPane.add(progressBar, BorderLayout.SOUTH);

		// Setup output console
		setSize(475, 257);
		add(mainPane);
		addWindowListener(CLOSE_WINDOW);
		doLayout();
		validate();
		repaint(50);
		setVisible(true);
		
		System.out.println("Ending output console");
	}  

	/**
	 * Prints a line that ends in a newline to the output console.
	 * @param line
	 */
	public synchronized void println(String line) {
		textConsole.append(line);
		textConsole.append("\n");
		logwriter.println(line);
		
		System.out.println(line);
	}
	
	public void exception(Throwable th) {
		th.printStackTrace(logwriter);
		th.printStackTrace(System.err);
	}

	public OutputStream getLogStream() {
		return logstream;
	}
	
	public void close() {
		logwriter.flush();
		try {
			logstream.flush();
			logstream.close();
		} catch (IOException ioe) {
			ioe.printStackTrace(System.err);
		}
	}
	
	/**
	 * Sets the progress of the current task on the logger gui
	 * @param progress
	 */
	public synchronized void setProgress(int progress) {
		progressBar.setValue(progress);
		progressBar.setString(task + " - " + progress + "%");
	}
	
	/**
	 * Sets whether the progress bar is indeterminate - used when the total size of the file
	 * being downloaded/uncompressed is indeterminate.  (ie. we know nothing about the total size of the URL/file
	 */
	public synchronized void setIndeterminate(boolean isIndeterminate) {
		progressBar.setIndeterminate(isIndeterminate);
	}
	
	/**
	 * Keeps the current task name visible and shows the percent completion along with it
	 * @param task
	 */	
	public synchronized void setProgressTask(String task) {
		this.task = task;
	}

	/**
	 * Call when install is finished.
	 */
	public synchronized void finished() {
		finished = true;
	}
	
}
