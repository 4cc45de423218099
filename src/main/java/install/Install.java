package install;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class contains and initiates the jython scripts that install birch.
 *
 */
public class Install {
	public static final File JYTHON_PATH = BIRCHIO.extract_temp("/resources/jython-full.jar", "jython", ".jar");
	
	/**
	 * Executes a set of jython scripts that will customize the fetched BIRCH distribution for the server
	 * @param installDir the BIRCH install directory
	 * @param logger the parent output gui to update on the installation process
	 * @param adminEmail info field given to the user via newstr.param and written to BIRCH.properties
	 * @param firstInstall whether BIRCH is a first time installation
	 * @param minibirch written to BIRCH.properties as BirchProps.minibirch
	 */
	public static void run_pyinstall(File installDir, OutputConsole logger, String adminEmail, boolean firstInstall, boolean minibirch ) throws MalformedURLException {
		// Pyinstall dependencies
		String username = System.getProperty("user.name");		
		File installBIRCH = new File(installDir, "install-birch");
		File local = new File(installDir, "local");
		File localgeneric = new File(installDir, "local-generic");
		File phtml = new File(installDir, "public_html");
		File scriptdir = new File(installDir, "script");
		File ladmin = new File(local, "admin");
        File pfile = new File(ladmin,"BIRCH.properties");
        File birchhome = new File(installBIRCH, "birchhome.sh");
        File setplatform = new File(installBIRCH, "setplatform.sh");
        File oldstrParam = new File(installBIRCH, "oldstr.param");
        File htmldirParam = new File(installBIRCH, "htmldir.param");
        File newstrParam = new File(ladmin, "newstr.param");
        
        // Legacy scripts for jython to execute
        File paramfile = new File(ladmin, "newstr.param");       
		File customdoc_py = new File(scriptdir, "customdoc.py");
		File htmldoc_py = new File(scriptdir, "htmldoc.py");

		// URLs of the install and public_html directories
		URL installDirURL = installDir.toURI().toURL();
		URL phtmlDirURL = phtml.toURI().toURL();

        // Work around the legacy install scripts
        if(firstInstall) {
        	logger.println("Moving local-generic to local");
        	localgeneric.renameTo(local);

        	// Creating legacy properties file
        	try {        		
        		logger.println("Writing BIRCH.properties for legacy script support");
        		pfile.createNewFile();
        		FileWriter props = new FileWriter(pfile);
        		props.write("BirchProps.homedir="+installDir+"\n");
        		props.write("BirchProps.adminUserid="+username+"\n");
        		props.write("BirchProps.birchURL="+phtmlDirURL+"\n");
        		props.write("BirchProps.adminEmail="+adminEmail+"\n");
        		props.write("BirchProps.platform="+ Main.PLATFORM + "\n");
        		props.write("BirchProps.birchHomeURL="+ installDirURL + "\n");
        		props.write("BirchProps.minibirch=" + minibirch + "\n");

        		props.flush();
        		props.close();
        	}
        	catch(IOException ioe) {
        		logger.exception(ioe);
        	}        	
        	
        	if(pfile.exists())
        		logger.println("Birch properties file written successfully");
        	else
        		logger.println("Error, properties not written!");
        }

		// Run birchhome for birchhome.sh
		logger.println("********************Birchhome********************");
		logger.println("Running birchhome");
		try {
			BIRCHIO.runCommand(new String[]{birchhome.getCanonicalPath()}, null, installBIRCH, logger);
		} catch (IOException ioe) {
			logger.exception(ioe);
		}

		// Run setplatform for the detected platform
		logger.println("********************Setplatform********************");
		logger.println("Setting birch platform to " + Main.PLATFORM);
		logger.println("Using install dir: " + installDir);
		
		try {
			BIRCHIO.runCommand(new String[]{setplatform.getCanonicalPath(), Main.PLATFORM.toString()}, null, installBIRCH, logger);
		}
		catch(IOException ioe) {
			logger.exception(ioe);
		}

		// Make the paramfile
		logger.println("Making paramfile for customdoc");
		try{
			paramfile.createNewFile();
			FileWriter writer = new FileWriter(paramfile);
			writer.write("~\n");
			writer.write(phtmlDirURL + "\n");
			writer.write(installDirURL + "\n");
			writer.write(adminEmail + "\n");
			writer.write(installDir + "\n");
			writer.write(username + "\n");
			writer.flush();
			writer.close();
		}
		catch(IOException ioe) {
			logger.exception(ioe);
		}
				
		// Run customdoc with newstr.param
		logger.println("********************Customdoc********************");
		logger.println("Running customdoc.py");
		try {
			BIRCHIO.runCommand(new String[]{Main.JAVA_EXEC, "-jar", JYTHON_PATH.getCanonicalPath(), customdoc_py.getCanonicalPath(), oldstrParam.getCanonicalPath(), newstrParam.getCanonicalPath(), htmldirParam.getCanonicalPath()}
			,null, installDir, logger);
		} catch (IOException ioe) {
			logger.exception(ioe);
		}

		// Run htmldoc
		logger.println("********************Htmldoc********************");
		logger.println("Running htmldoc.py");
		try {
			BIRCHIO.runCommand(new String[]{Main.JAVA_EXEC, "-jar", JYTHON_PATH.getCanonicalPath(), htmldoc_py.getCanonicalPath(), installDir.getCanonicalPath(), Main.PLATFORM.toString()}, null, installDir, logger);
		}
		catch(IOException ioe) {
			logger.exception(ioe);
		}

		// Add superuser
		logger.println("********************Newuser********************");
		logger.println("Running newuser");
		File admindir = new File(installDir, "admin");
		File newuser = new File(admindir, "newuser");
		
		try {
			BIRCHIO.runCommand(new String[]{newuser.getCanonicalPath()}, null, admindir, logger);
		}
		catch(IOException ioe) {
			logger.exception(ioe);
		}                
	}	
}
