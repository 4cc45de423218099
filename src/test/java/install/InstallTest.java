/*
 * Lays out an existing install in a temporary home from the stubs folder: the framework tree, a
 * hello program in bin-PLATFORM and the local/admin folder of an earlier install. It then runs
 * Install.run_pyinstall as an update and checks the files the setup scripts write.
 */
package install;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallTest {
	@TempDir
	File home;

	@Test
	void updateRunsTheSetupScriptsWithoutTheFirstInstallWork() throws Exception {
		// An existing install: the stand-in framework, its binaries and the local folder of the first install
		assertEquals(0, new ProcessBuilder("cp", "-pr", "stubs/framework/.", home.getPath()).start().waitFor());
		File bin = new File(home, "bin-" + Main.PLATFORM);
		bin.mkdir();
		Files.copy(new File("stubs/binaries/hello").toPath(), new File(bin, "hello").toPath());
		// An existing local/admin folder is what an earlier first install leaves.
		new File(home, "local/admin").mkdirs();

		Install.run_pyinstall(home, new OutputConsole(new ByteArrayOutputStream()), "admin@example.org", false, false);

		assertTrue(new File(home, "local-generic/admin/README").exists(), "local-generic is not moved");
		// On update, no BIRCH.properties is written into local/admin.
		assertFalse(new File(home, "local/admin/BIRCH.properties").exists());
		assertEquals(home.getCanonicalPath(), read("install-birch/BIRCH_HOME"));
		assertEquals(Main.PLATFORM.toString(), read("install-birch/PLATFORM"));
		String page = read("public_html/index.html");
		assertTrue(page.contains("administrator: admin@example.org"), page);
		// The link is built from the file URI of public_html, so it must match the file: form the
		// scripts write.
		assertTrue(page.contains(new File(home, "public_html").toURI().toURL() + "programs.html"), page);
		assertTrue(read("public_html/programs.html").contains("<li>hello</li>"));
		assertEquals(System.getProperty("user.name"), read("admin/NEWUSER"));
	}

	private String read(String path) throws Exception {
		return Files.readString(new File(home, path).toPath()).trim();
	}
}
