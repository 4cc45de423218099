package install;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * This class contains methods for I/O and copy tasks for the BIRCH installer.
 */
public class BIRCHIO {
	/** Static path to the directory of the currently running JAR file */
	public static final String JAR_PATH = getPath();

	/** 1 KiB */	
	public static final int ONE_KB = 1024;

	/** 1 MB */
	public static final int ONE_MB = ONE_KB * ONE_KB;

	/** The size of the transfer buffer - 1 MB */
	public static final int BUFFSIZE = ONE_MB;

	/**
	 * Downloads a file from a URL, reading 1 MB at a time.  If the length of the URL's content is
	 * discoverable, this will inform the calling UI of the total download size and the progress made so far.
	 * @param location the URL to download from
	 * @param fout the file you want to save the URL's content to
	 * @param logger the output gui to update on our progress
	 * @param temp whether the downloaded file is deleted on exit
	 * @return whether the transfer was successful
	 * @throws IOException
	 */
	public static boolean wget(URL location, File fout, OutputConsole logger, boolean temp) throws IOException {
		boolean success = false;
		long size = -1;

		URLConnection connect = location.openConnection();
		size = connect.getContentLength();
		logger.println("Fetching " + fout + " from " + location);
		success = fout.createNewFile();
		if (success) {
			FileOutputStream outs = new FileOutputStream(fout);
			byte[] buffer = new byte[BUFFSIZE];
			if (size >= 0) {
				logger.setProgress(0);
				logger.setIndeterminate(false);
				System.out.println("size: " + size);
			}
			
			StreamCopier.streamcopy(buffer, location.openStream(), outs, logger, 0, size);
			outs.flush();
			outs.close();
			if (temp)
				fout.deleteOnExit();

			logger.setProgressTask("");
			logger.setIndeterminate(true);			
		}
		return success;
	}

	/**
	 * Copies one file to another file, reading 1 MB at a time.  Updates
	 * the parent console about how much of the file is left to be copied.
	 * @param source the file to copy from
	 * @param dest the file to copy to
	 * @param console the output gui to update on our progress
	 * @param temp whether the copy is deleted on exit
	 * @throws IOException
	 * @return whether the copy succeeded
	 */
	public static boolean copy(File source, File dest, OutputConsole console, boolean temp) throws IOException {
		boolean success = false;
		long size = source.length();
				
		console.setProgress(0);
		console.setIndeterminate(false);
		success = dest.createNewFile();
		if (success) {
			FileInputStream in = new FileInputStream(source);
			FileOutputStream out = new FileOutputStream(dest);
			byte[] buffer = new byte[BUFFSIZE];
			StreamCopier.streamcopy(buffer, in, out, console, 0, size);
			out.flush();
			out.close();
			console.setProgressTask("");
			if (temp)
				dest.deleteOnExit();
		}
		console.setIndeterminate(true);
		return success;
	}

	/**
	 * Decompresses and untars a downloaded .tar.gz archive in the given directory.
	 *
	 * On windows the bundled gunzip/tar executables are used if they were extracted; otherwise
	 * the 'gunzip' and 'tar' commands of the system are called.
	 *
	 * @param todecompress the archive name without the ".tar.gz" extension
	 * @param path the directory to run the commands in
	 * @param logger the parent output gui to log the untarring process
	 * @throws IOException when unzipping or untarring fails
	 */
	public static void untar(String todecompress, File path, OutputConsole logger) throws IOException {
		int status;
		// Windows uses the bundled executables, all other systems the pre-installed commands.
		if(Main.IS_WINDOWS
				&& Main.WIN_GZ != null
				&& Main.WIN_TAR != null) {			
			status = runCommand(new String[]{Main.WIN_GZ.getAbsolutePath(), todecompress + ".tar.gz"}, null, path, logger);
			if(status == 0)
				status = runCommand(new String[]{Main.WIN_TAR.getAbsolutePath(), "xf", todecompress + ".tar"}, null, path, logger);
		} else {	
			// Unzip the file
			status = runCommand(new String[]{"gunzip", todecompress + ".tar.gz"}, null, path, logger);
			
			// Untar the archive
			if(status == 0)
				status = runCommand(new String[]{"tar", "xf", todecompress + ".tar"}, null, path, logger);
		}
		if(status != 0)
			throw new IOException("Could not unpack " + todecompress + ".tar.gz, status " + status);
	}

	/**
	 * Recursively deletes the files in the given directory
	 * @param toDelete the initial file/directory to begin recursing from
	 * @return whether the file/directory was successfully deleted
	 */
	public static boolean cleanUp(File toDelete) {
		boolean success = true;
		// Recurse
		if (toDelete.isDirectory())
			for(File child : toDelete.listFiles())
				success &= cleanUp(child);

		// Delete the file, or the directory now that it is empty
		success &= toDelete.delete();
		
		return success;
	}

	/**
	 * Extracts a resource included in the JAR to a temporary file.
	 * @param resource the absolute path of the resource within the java package
	 * @param prefix the prefix to give to the name of the temporary file
	 * @param suffix the suffix to give to the name of the temporary file
	 * @return the extracted file
	 */
	public static File extract_temp(String resource, String prefix, String suffix) {
		File destination = null;
		try {	// Create the temporary file
			destination = File.createTempFile(prefix, suffix);
			destination.deleteOnExit();
			if(destination.canWrite()) {
				System.out.println("EXTRACTING: " + resource + " TO: " + destination);

				// Write the contents to the temporary file
				InputStream is = BIRCHIO.class.getResourceAsStream(resource);
				OutputStream os = new FileOutputStream(destination);
				byte[] buffer = new byte[BIRCHIO.ONE_KB];
				if(is != null)
					StreamCopier.streamcopy(buffer, is, os);
				else {
					System.out.println("ERROR OPENING RESOURCE FROM JAR! - " + resource);
					System.exit(0);
				}

				os.flush();
				os.close();
			}
		}
		catch(IOException ioe) {
			ioe.printStackTrace(System.err);
		}    
		return destination;
	}	
	
	/**
	 * Extracts a resource included in the JAR.
	 * @param resource the absolute path of the resource within the java package
	 * @param destination the file to write the desired resource to
	 * @param temp whether the destination is deleted on exit
	 * @return whether write successful
	 */
	private static boolean extract(String resource, File destination, boolean temp) {
		boolean result = false;
		System.out.println("EXTRACTING: " + resource + " TO: " + destination);

		try {
			if(destination.canWrite()) {
				// Write the contents to the desired file
				InputStream is = BIRCHIO.class.getResourceAsStream(resource);
				OutputStream os = new FileOutputStream(destination);

				// Buffer the copy process with KiBs
				byte[] buffer = new byte[BIRCHIO.ONE_KB];
				if(is != null) {
					StreamCopier.streamcopy(buffer, is, os);
					result = destination.exists();
					if (temp)
						destination.deleteOnExit();
				}
				else {
					System.out.println("ERROR OPENING RESOURCE FROM JAR! - " + resource);
					System.exit(0);
				}

				os.flush();
				os.close();
			}
		}
		catch(IOException ioe) {
			ioe.printStackTrace(System.err);
		}

		return result;
	}

	/**
	 * Recursively compress the contents of a directory passed in
	 * @param zout
	 * @param file
	 * @throws IOException
	 */
	public static void compress(ZipOutputStream zout, File file) throws IOException {
		// Read & buffer the file being added to the zipstream
		byte[] buffer = new byte[BIRCHIO.ONE_MB];

		if(file.exists() && file.isDirectory()) {
			File subfiles[] = file.listFiles();
			for(int i = 0; i < subfiles.length; i++)
				compress(zout, subfiles[i]);
		}
		else {
			// Create a new entry for the file's contents
			ZipEntry ze = new ZipEntry(file.getAbsolutePath());
			FileInputStream in = new FileInputStream(file.getAbsolutePath());
			
			// This comment is being added to files in the zipstream to mark them as EXECUTABLE, since the
			// zip entries don't keep unix permissions.
			ze.setComment(file.canExecute() ? "exec" : "");

			System.out.println(" Adding: " + file.getAbsolutePath());

			// Put the file into the zipstream
			zout.putNextEntry(ze);
			StreamCopier.streamcopy(buffer, in, zout);

			// Cleanup
			zout.closeEntry();
			in.close();
		}

	}

	/**
	 * Executes a given list of commands as a separate process and redirects stdout/stderr to the parent output console.
	 * @param execute the command to execute
	 * @param envp the environment variables for the process, or null to inherit them
	 * @param path the working directory to execute the command in
	 * @param logger the parent output gui window
	 * @return the exit status of the executed program
	 */
	public static int runCommand(String[] execute, String[] envp, File path, OutputConsole logger) {
		int status = -1;
		Process process = null;

		StringBuilder execString = new StringBuilder();
		execString.append("executing -");		
		for (String cmd : execute) {
			execString.append(" ");
			execString.append(cmd);
		}
		logger.println(execString.toString());
		try {
			// Execute the command as a separate process
			process = Runtime.getRuntime().exec(execute, envp, path);

			// Redirect stdout/err of the process to the log stream of the parent output console.
			if(process != null) {
				process.getOutputStream().close();
				// Redirect stdout&err to the parent output window
				new Thread(new StreamCopier(1000, process.getInputStream(), logger.getLogStream())).start();
				new Thread(new StreamCopier(1000, process.getErrorStream(), logger.getLogStream())).start();

				// Block for process completion!
				status = process.waitFor();

				logger.println("Command finished execution, return status: " + status);
			}
		}
		catch(Throwable e) {
			logger.println("Error executing command!");
			logger.exception(e);
		}
		return status;
	}   

	/**
	 * Detects the location of the JAR and returns the parent directory.
	 * @return the parent directory of the currently running JAR 
	 */
	private static String getPath() {
		File parent = new File(URI.create(BIRCHIO.class.getProtectionDomain().getCodeSource().getLocation().toString()).getPath().replaceFirst("^file:", "").replaceAll("getbirch\\.jar.*$", ""));

		// Just making sure we end up with a DIR, not a FILE
		while(parent.exists() && !parent.isDirectory())
			parent = parent.getParentFile();

		return parent.getAbsolutePath();
	}

	/**
	 *  Unzips a regular zipfile.
	 * @param zf the zip file to unzip
	 * @param destDir the folder to unzip to
	 * @throws IOException
	 */
	public static void unzip(File zf, File destDir) throws IOException {
		FileInputStream fis= new FileInputStream(zf);
		BufferedInputStream bis = new BufferedInputStream(fis);
		ZipInputStream zis = new ZipInputStream(bis);
		ZipEntry ze = null;
		byte[] buffer = new byte[BIRCHIO.ONE_MB];
		String destRoot = destDir.getCanonicalPath();
		if (!destRoot.endsWith(File.separator))
			destRoot += File.separator;

		while((ze = zis.getNextEntry()) != null) {
			if(!ze.isDirectory()) {
				File dest = new File(destDir, ze.getName());
				if (!dest.getCanonicalPath().startsWith(destRoot)) {
					zis.close();
					throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
				}
				File parentDir = dest.getParentFile();
				parentDir.mkdirs();
				FileOutputStream fout = new FileOutputStream(dest);				
				StreamCopier.streamcopy(buffer, zis, fout);
				fout.flush();
				fout.close();
			}
		}
		zis.close();
	}
}
