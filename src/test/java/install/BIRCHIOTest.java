/*
 * Runs each BIRCHIO helper against real resources: an in-process HTTP server, the system tar
 * command, a copy of the BIRCHIO class loaded from a folder with a space in its name, zip round
 * trips and a shell command. Every test shares one OutputConsole subclass that writes to an
 * in-memory log and records each progress value. This lets a test check both the logged text and
 * the last percentage reported.
 */
package install;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class BIRCHIOTest {
	@TempDir
	File dir;

	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final List<Integer> progress = new ArrayList<>();
	/**
	 * Each setProgress call is recorded before it is passed on, so progress lists every value in
	 * call order.
	 */
	private final OutputConsole console = new OutputConsole(log) {
		private static final long serialVersionUID = 1L;

		@Override
		public synchronized void setProgress(int value) {
			progress.add(value);
			super.setProgress(value);
		}
	};

	@Test
	void wgetAndCopyDeliverTheWholeFileWithFullProgress() throws IOException {
		// Three ONE_MB blocks plus 17 bytes, so the length is not a multiple of ONE_MB and a
		// trailing partial block must still arrive. The fixed seed makes the content the same on
		// every run.
		byte[] data = new byte[3 * BIRCHIO.ONE_MB + 17];
		new Random(1).nextBytes(data);
		// Port 0 lets the system pick a free port, which the URL below reads back from
		// server.getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data", exchange -> {
			// The exact byte count is sent as the response length instead of a chunked body.
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		File fetched = new File(dir, "fetched");
		try {
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/data");
			assertTrue(BIRCHIO.wget(url, fetched, console, false));
			assertArrayEquals(data, Files.readAllBytes(fetched.toPath()));
			// Only the last recorded value is checked: the copy must end by reporting 100.
			assertEquals(100, progress.get(progress.size() - 1));
			assertFalse(BIRCHIO.wget(url, fetched, console, false), "an existing file is not overwritten");
		} finally {
			server.stop(0);
		}

		// Clearing the list makes the next check see only the values from copy.
		progress.clear();
		File copied = new File(dir, "copied");
		assertTrue(BIRCHIO.copy(fetched, copied, console, false));
		assertArrayEquals(data, Files.readAllBytes(copied.toPath()));
		assertEquals(100, progress.get(progress.size() - 1));
		assertFalse(BIRCHIO.copy(fetched, copied, console, false), "an existing file is not overwritten");
	}

	@Test
	void untarUnpacksTheArchive() throws Exception {
		File tree = new File(dir, "tree/sub");
		tree.mkdirs();
		Files.writeString(new File(tree, "a.txt").toPath(), "hello");
		File target = new File(dir, "out");
		target.mkdir();
		// The system tar packs tree/sub/a.txt from dir into out/pack.tar.gz, so untar("pack",
		// target) must find the archive by base name inside target and recreate tree/sub under it.
		assertEquals(0, new ProcessBuilder("tar", "czf", "out/pack.tar.gz", "tree").directory(dir).start().waitFor());
		BIRCHIO.untar("pack", target, console);
		assertEquals("hello", Files.readString(new File(target, "tree/sub/a.txt").toPath()));
		// An archive name with no file behind it must raise an IOException.
		assertThrows(IOException.class, () -> BIRCHIO.untar("missing", target, console));

		assertTrue(BIRCHIO.cleanUp(new File(target, "tree")));
		assertFalse(new File(target, "tree").exists());
	}

	@Test
	void jarPathIsTheFolderEvenWithASpaceInIt() throws Exception {
		// The space in the folder name would appear as %20 in a URL, so JAR_PATH must come out as
		// the plain file path.
		File classes = new File(dir, "install disc");
		new File(classes, "install").mkdirs();
		Files.copy(new File(BIRCHIO.class.getResource("BIRCHIO.class").toURI()).toPath(), new File(classes, "install/BIRCHIO.class").toPath());
		// A null parent means the loader does not delegate to the test class path, so BIRCHIO is
		// loaded from the copy and JAR_PATH is computed for that folder.
		try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toURI().toURL()}, null)) {
			assertEquals(classes.getAbsolutePath(), Class.forName("install.BIRCHIO", true, loader).getField("JAR_PATH").get(null));
		}
	}

	@Test
	void compressThenUnzipGivesTheTreeBackAndRefusesEntriesOutside() throws IOException {
		File tree = new File(dir, "tree");
		new File(tree, "sub").mkdirs();
		Files.writeString(new File(tree, "a.txt").toPath(), "first");
		Files.writeString(new File(tree, "sub/b.txt").toPath(), "second");
		File zip = new File(dir, "tree.zip");
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip))) {
			// The zip is written and closed by try-with-resources before unzip reads it.
			BIRCHIO.compress(zout, tree);
		}
		File out = new File(dir, "out");
		BIRCHIO.unzip(zip, out);
		// compress names each entry by its absolute path
		assertEquals("first", Files.readString(new File(out, new File(tree, "a.txt").getAbsolutePath()).toPath()));
		assertEquals("second", Files.readString(new File(out, new File(tree, "sub/b.txt").getAbsolutePath()).toPath()));

		// An entry named ../escaped.txt would land in dir, the parent of out, so unzip must throw
		// and leave no such file there.
		File evil = new File(dir, "evil.zip");
		try (ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(evil))) {
			zout.putNextEntry(new ZipEntry("../escaped.txt"));
			zout.write(1);
			zout.closeEntry();
		}
		assertThrows(IOException.class, () -> BIRCHIO.unzip(evil, out));
		assertFalse(new File(dir, "escaped.txt").exists());
	}

	@Test
	void runCommandReturnsTheStatusAndLogsTheOutput() throws InterruptedException {
		// The shell writes one line to stdout and one to stderr, then exits with 3, which
		// runCommand must return as the status.
		int status = BIRCHIO.runCommand(new String[]{"sh", "-c", "echo to-stdout; echo to-stderr >&2; exit 3"}, null, dir, console);
		assertEquals(3, status);
		// The output reaches the log asynchronously, so the test polls up to 100 times, 50 ms
		// apart, for about 5 seconds in all.
		for(int i = 0; i < 100 && !(log.toString().contains("to-stdout") && log.toString().contains("to-stderr")); i++)
			Thread.sleep(50);
		assertTrue(log.toString().contains("to-stdout"), log.toString());
		assertTrue(log.toString().contains("to-stderr"), log.toString());

		// A path to a file that does not exist cannot start, and runCommand then returns -1 and
		// logs its error line.
		assertEquals(-1, BIRCHIO.runCommand(new String[]{new File(dir, "no-such-command").getPath()}, null, dir, console));
		assertTrue(log.toString().contains("Error executing command!"));
	}
}
