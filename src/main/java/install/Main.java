package install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;

import wizard.BIRCHWizard;

/**
 * The class contains the download location of BIRCH and the flag determining whether BIRCH is being installed
 * from an install disc.
 *
 * It also has methods for detecting platform, version, and java executable.
 *
 * Finally, it has the main method which will launch the user into the BIRCHWizard install process.
 */
public class Main
{
	/**
	 * The base download URL of BIRCH
	 */
	public static final String BASE_URL = System.getProperty("base.url", "http://birch.example/FTP/BIRCH/");
	
	/**
	 * The supported platforms
	 */
	public enum Platform{ 
		LINUX_INTEL {
			@Override
			public String toString() {
				return "linux-intel";
			}
		}, LINUX_64 {
			@Override
			public String toString() {
				return "linux-x86_64";
			}
		}, SOLARIS_SPARC {
			@Override
			public String toString() {
				return "solaris-sparc";
			}
		}, SOLARIS_64 {
			@Override
			public String toString() {
				return "solaris-amd64";
			}
		}, OSX_64 {
			@Override
			public String toString() {
				return "osx-x86_64";
			}
		}, WINXP_32 {
			@Override
			public String toString() {
				return "winxp-32";
			}
		}
	}
	private static native boolean probe_linux64();
	
	/** Whether this installer is being executed on windows or not */
	public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("win");
	
		/**
		 * Various flags/options detected at runtime
		 */
	public static final String JAVA_EXEC = get_java_exec();
	public static final Platform PLATFORM = detect_platform();
	public static final String VERSION = detect_version();
	
	/** Indicates whether this installer is being run from an install disc (or install directory) */
	public static final boolean DISC_INSTALL = is_disc_install();	
	
	/** Contains tar.exe for windows if this installer is executing there */
	public static File WIN_TAR = null;
	/** Contains gunzip.exe for windows if this installer is executing there */
	public static File WIN_GZ = null;
	
	/**
	 * Extracts the needed libraries unless run from an install disc and launches the install wizard.
	 * @param args
	 */
	public static void main(String[] args)
	{
		if(!DISC_INSTALL)
			extractLib();
		
		new BIRCHWizard();
	}

	/**
	 * Determines if this executable is being run from an install disc (or install directory) by checking its parent folder against
	 * the presence/absence of key files/directories; returns true or false
	 * @return whether or not this installation is being run off an install directory or the install disc
	 */
	private static boolean is_disc_install() {		
		// An install disc will always have these files/directories in it
		final String LIB = "getbirch_temp";
		final String BIN = "binaries.tar.gz";
		final String FRAME = "framework.tar.gz";
		
		boolean isDisc = false;
		String path = BIRCHIO.JAR_PATH;
		
		// Check whether the files/folders exist
		File currDir = new File(path);
		if(currDir.isDirectory()) {
			// Grab the folder listing and check for install files...
			String[] raw_contents = currDir.list();
			ArrayList<String> contents = new ArrayList<String>(Arrays.asList(raw_contents));
			if(contents.contains(LIB) && contents.contains(BIN) && contents.contains(FRAME))
				isDisc = true;
		}
		else { // Error!
			JOptionPane.showMessageDialog(null, "Not current directory:"+path);
		}
		
		return isDisc;
	}

	/**
	 *  Returns the platform matching the current runtime platform that BIRCH will be installed on.
	 *  On linux a native probe library is used to distinguish 64 bit from 32 bit systems.
	 */
	private static Platform detect_platform() {
		// Map the OS/architecture we're going to be installed on to a BIRCH platform
		String osName = System.getProperty("os.name").toLowerCase();
		String arch = System.getProperty("os.arch").toLowerCase();
		// Default...
		Platform result = Platform.LINUX_INTEL;
		
		// Detect windows
		if(IS_WINDOWS)
			result = Platform.WINXP_32;
		else if(osName.startsWith("solaris") || osName.startsWith("sunos")) {
			// Solaris defaults to amd64 unless the architecture is sparc
			result = Platform.SOLARIS_64;
			if(arch.contains("sparc"))
				result = Platform.SOLARIS_SPARC;
		}
		else if(osName.startsWith("mac"))
			result = Platform.OSX_64;
		else // Running on some linux variant - could be a 64bit or 32bit OS...
		{			
			// Grab the current architecture
			try {
				File linux64path = BIRCHIO.extract_temp("/resources/probe_linux64.so", "linux_64", ".so");
				System.load(linux64path.getAbsolutePath());
				if(probe_linux64())
					result = Platform.LINUX_64;
			}
			catch(java.lang.UnsatisfiedLinkError ule) {
				// ignore
			}
		}
		System.out.println("Setting platform to \"" + result + "\" ");
		return result;
	}
	
	/**
	 * Returns the current BIRCH version by downloading and reading VERSION from the server.
	 * @return the specific BIRCH version to download
	 */
	private static String detect_version() {
		final String VERSION_URL = BASE_URL + "CURRENT/VERSION";
		String versionStr = "";
		try {
			URL versionTest = new URL(VERSION_URL);
			BufferedReader breader = new BufferedReader(new InputStreamReader(versionTest.openStream()));
			versionStr = breader.readLine();
			breader.close();
			if(versionStr != null)
				versionStr = versionStr.trim();
			System.out.println("BIRCH version " + versionStr);
		} catch (IOException ioe)
		{
			System.err.println("Could not detect the current version of BIRCH!");
			ioe.printStackTrace(System.err);
		}
		return versionStr;
	}
	
	/**
	 * Detects the location of JAVA on this system; properly distinguishes between UNIX and WINDOWS java
	 * executables.
	 * @return the path of the java loader executable
	 */
	private static String get_java_exec() {
		File javaBin = new File(System.getProperty("java.home"), "bin");
		File winJava = new File(javaBin, "javaw.exe");
		File unxJava = new File(javaBin, "java");		
	
		return IS_WINDOWS ? winJava.getAbsolutePath() : unxJava.getAbsolutePath();
	}
	
	/**
	 * Extracts the tar and gunzip executables bundled in the main JAR to temporary files when running on windows.
	 */
	public static void extractLib() {
		if(IS_WINDOWS) {
			WIN_TAR = BIRCHIO.extract_temp("/resources/tar.exe", "tar", ".exe");
			WIN_GZ = BIRCHIO.extract_temp("/resources/gunzip.exe", "gunzip", ".exe");
		}
	}
	
	/**
	 * Shuts down in the event of installation cancellation.  No files are cleaned up.
	 */
	public static void cancel() {
		JOptionPane.showMessageDialog(null, "Installation cancelled.");
		System.out.println("Installation cancelled!");
		System.exit(0);
	}
}
