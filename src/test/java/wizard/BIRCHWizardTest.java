/*
 * Starts the download server script once for the class on a free port, waits until it answers, and
 * sets the base.url system property to its address. The tests then build the real wizard, fill its
 * package-private fields and click Install. One watches install.log until the installation ends
 * and checks the unpacked and generated files. The other leaves the e-mail empty and checks that
 * only a message dialog appears.
 */
package wizard;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import install.Main;
import install.OutputConsole;

/** Runs the wizard as the program does, against the stand-in download server of stubs/. Never presses Cancel: it exits. */
class BIRCHWizardTest {
	private static Process server;

	@TempDir
	File tmp;

	@BeforeAll
	static void startServer() throws Exception {
		int port;
		// The socket is opened only to learn a free port and is closed before the script starts,
		// so the script can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder("bash", "stubs/serve.sh", String.valueOf(port)).inheritIO().start();
		String base = "http://127.0.0.1:" + port + "/";
		// The server is polled up to 101 times, 100 ms apart; the exception is rethrown only when
		// the try at i == 100 also fails.
		for(int i = 0; ; i++) {
			try {
				new URL(base + "CURRENT/VERSION").openStream().close();
				break;
			}
			catch(Exception notYet) {
				if(i == 100)
					throw notYet;
				Thread.sleep(100);
			}
		}
		// The property is set only once the server answers.
		System.setProperty("base.url", base);
	}

	@AfterAll
	static void stopServer() {
		// destroy() stops the bash process started in startServer.
		server.destroy();
	}

	@Test
	void installDownloadsUnpacksAndSetsUp() throws Exception {
		File home = new File(tmp, "birch");
		BIRCHWizard wizard = new BIRCHWizard();
		wizard.installDirField.setText(home.getPath());
		wizard.emailField.setText("admin@example.org");
		// minibirch is ticked so that its value can be checked in BIRCH.properties.
		wizard.minibirch.setSelected(true);
		// doClick returns once the worker thread is started, so the test must wait for the log.
		wizard.installButton.doClick();

		File log = new File(home, "install.log");
		// "installation f" matches both "finished." and "failed.", so a failure also ends the
		// wait, which lasts at most 1200 × 100 ms, or 2 minutes.
		for(int i = 0; i < 1200 && !(log.exists() && Files.readString(log.toPath()).contains("installation f")); i++)
			Thread.sleep(100);
		String text = Files.readString(log.toPath());
		assertTrue(text.contains("The installation finished."), text);
		// The wizard is only hidden at the start of the install, not disposed.
		assertFalse(wizard.isVisible());

		assertTrue(new File(home, "bin-" + Main.PLATFORM + "/hello").canExecute());
		assertFalse(new File(home, "framework.tar").exists());
		assertFalse(new File(home, "binaries.tar").exists());
		String props = Files.readString(new File(home, "local/admin/BIRCH.properties").toPath());
		assertTrue(props.contains("BirchProps.adminEmail=admin@example.org\n"), props);
		assertTrue(props.contains("BirchProps.minibirch=true\n"), props);
		assertEquals(home.getCanonicalPath(), read(home, "install-birch/BIRCH_HOME"));
		assertEquals(Main.PLATFORM.toString(), read(home, "install-birch/PLATFORM"));
		assertTrue(read(home, "public_html/index.html").contains("administrator: admin@example.org"));
		assertTrue(read(home, "public_html/programs.html").contains("<li>hello</li>"));
		assertEquals(System.getProperty("user.name"), read(home, "admin/NEWUSER"));
	}

	@Test
	void anEmptyEmailInstallsNothing() throws Exception {
		File home = new File(tmp, "birch");
		BIRCHWizard wizard = new BIRCHWizard();
		wizard.installDirField.setText(home.getPath());
		long consoles = consoles();
		// The empty-field dialog is modal and blocks whichever thread shows it, so the click is
		// queued on the event thread and this thread stays free to look for the dialog.
		SwingUtilities.invokeLater(wizard.installButton::doClick);

		JDialog message = null;
		// Up to 100 tries, 100 ms apart, look for any JDialog that is showing.
		for(int i = 0; i < 100 && message == null; i++) {
			Thread.sleep(100);
			message = (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
		}
		assertNotNull(message, "a message says which field is empty");
		message.dispose();
		assertTrue(wizard.isVisible());
		// No new OutputConsole frame was opened.
		assertEquals(consoles, consoles());
		// The install directory does not exist because it is created only after both fields pass.
		assertFalse(home.exists());
	}

	private static long consoles() {
		// Counts every frame that is an OutputConsole, including hidden ones that are still listed
		// by getFrames.
		return Arrays.stream(Frame.getFrames()).filter(f -> f instanceof OutputConsole).count();
	}

	private static String read(File home, String path) throws Exception {
		return Files.readString(new File(home, path).toPath()).trim();
	}
}
