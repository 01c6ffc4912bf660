/*
 * Runs a LibreOffice executable as a headless subprocess for each ticket, either converting a file
 * to a target format or printing it, and records the outcome as the ticket's status. The first
 * visit creates a temporary directory holding a user profile directory, copied from a default
 * profile or left empty. Every command points the program at that profile, and conversions write
 * their output there before it is moved to the target path. Both visit methods hand the process to
 * runSubprocess, which logs its output, waits for it to exit and marks the ticket failed on a
 * nonzero exit code. disconnect deletes the temporary directory, so the next visit sets it up
 * again.
 */
package org.evdevia.ooo.engine.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.evdevia.ooo.engine.OOoFileConversionTicket;
import org.evdevia.ooo.engine.OOoFileConversionTicket.TargetFileType;
import org.evdevia.ooo.engine.OOoFileTicket;
import org.evdevia.ooo.engine.OOoFileTicket.TicketStatus;
import org.evdevia.ooo.engine.OOoFileTicketProcessor;
import org.evdevia.ooo.engine.OOoPrintFileTicket;
import org.evdevia.util.aop.IFileDeleter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OOoFileTicketProcessorImpl implements OOoFileTicketProcessor {
	private static final Logger log = LoggerFactory.getLogger(OOoFileTicketProcessorImpl.class);

	private String oooExecutable;
	/**
	 * Deletes the temporary directory tree on disconnect and discards leftover output from failed
	 * conversions.
	 */
	private IFileDeleter fileDeleter;

	/**
	 * Filter options appended to the CSV conversion option; the values below give "44,34,76,1,",
	 * since the double quote character becomes the int 34.
	 */
	private static final String CSV_FILTER_PARAMS;
	
	static {
		// The comma
		int sep = 44;
		// The double quote
		int delimiter = '"';
		// The UTF-8 character set
		int encoding = 76;
		// The first line to export
		int noOfFirstLine = 1;
		
		CSV_FILTER_PARAMS = "" + sep + "," + delimiter + "," + encoding + "," + noOfFirstLine + ",";
	}
	
	/**
	 * Non-null only while connected, which is exactly what isConnected tests; it is both the
	 * conversion output directory and the parent of profilePath.
	 */
	private Path tempDir;
	private Path profilePath;
	
	/**
	 * A null or blank value makes connect create an empty profile directory instead of copying
	 * one.
	 */
	private String defaultProfile;
	
	/**
	 * Sets the default profile directory to copy to the profile directory used during the operation.
	 * @param defaultProfile
	 */
	public void setDefaultProfile(String defaultProfile) {
		this.defaultProfile = defaultProfile;
	}

	public OOoFileTicketProcessorImpl() {
	}
	
	public OOoFileTicketProcessorImpl(String oooExecutable, IFileDeleter fileDeleter) {
		this(null, oooExecutable, fileDeleter);
	}
	
	public OOoFileTicketProcessorImpl(String defaultProfile, String oooExecutable, IFileDeleter fileDeleter) {
		this.defaultProfile = defaultProfile;
		this.oooExecutable = oooExecutable;
		this.fileDeleter = fileDeleter;
	}
		
	/**
	 * Builds the value passed after --convert-to. The Microsoft and CSV formats name an explicit
	 * export filter, while PDF and the OpenDocument formats pass only the extension. For CSV the
	 * filter name is followed by CSV_FILTER_PARAMS.
	 */
	private static String getConvertToOption(TargetFileType targetType) {
		switch (targetType) {
		case MSWORD_97:
			return "doc:MS Word 97";
		case MSWORD_2007_XML:
			return "docx:MS Word 2007 XML";
		case MSEXCEL_97:
			return "xls:MS Excel 97";
		case MSEXCEL_2007_XML:
			return "xlsx:Calc MS Excel 2007 XML";
		case CSV:
			return "csv:Text - txt - csv (StarCalc):" + CSV_FILTER_PARAMS;
		case PDF:
		case FODS:
		case FODT:
		case ODS:
		case ODT:
			return targetType.toExtension();
		default:
			throw new IllegalArgumentException("Invalid targetType enum constant [" + targetType + "].");
		}
	}

	private void connect() throws Exception {
		Path oooPath = FileSystems.getDefault().getPath(oooExecutable);
		// Checked first so that a wrong path fails before any temporary directory is created.
		if (!Files.isExecutable(oooPath))
			throw new IllegalArgumentException("openoffice path [" + oooPath + "] is not executable.");

		tempDir = Files.createTempDirectory("oooengine");
		profilePath = tempDir.resolve("profile");
		// copyDirectory creates profilePath itself, so only the empty-profile branch needs
		// createDirectory.
		if (defaultProfile != null && defaultProfile.trim().length() > 0) {
			Path sourcePath = Paths.get(defaultProfile.trim());
			FileUtils.copyDirectory(sourcePath.toFile(), profilePath.toFile());
			if (log.isInfoEnabled())
				log.info("Copied default profile [" + sourcePath.toFile().getAbsolutePath() + "] to [" + profilePath.toFile().getAbsolutePath() + "]");
		}
		else {
			Files.createDirectory(profilePath);
			if (log.isInfoEnabled())
				log.info("Using empty directory [" + profilePath + "] as profile directory.");
		}
		if (log.isDebugEnabled()) {
			log.debug("Created temporary path [{}]", tempDir);
			log.debug("Created temporary profile directory [{}]", profilePath);
		}
	}
	
	@Override
	public void disconnect() {
		// Does nothing when not connected, so repeated calls are allowed.
		if (!isConnected())
			return;
		
		if (log.isDebugEnabled())
			log.debug("Removing temporary path [{}]", tempDir);
		fileDeleter.rmdirRecursive(tempDir);
		// Clearing tempDir marks the processor as disconnected, so the next visit runs connect
		// again with a fresh directory.
		tempDir = null;
		profilePath = null;
	}
	
	private void checkConnection() throws Exception {
		if (!isConnected())
			connect();
	}
	
	/**
	 * Blocks until the process closes its standard output, logging each line, and then waits for
	 * the exit code. It only ever sets FAILED and never CLOSEDOK, so callers judge success from
	 * the status afterwards.
	 */
	private final static void runSubprocess(Process process, OOoFileTicket ticket) {
	
		// log the output of the process line by line
		InputStream is = process.getInputStream();
		LineNumberReader reader = null;
		try {
			reader = new LineNumberReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				log.info(line);
			}
		}
		catch (InterruptedIOException e) {
			// The process is killed, but control still continues to waitFor below.
			log.error("Reading input stream of process for ticket [" + ticket + "] has been interrupted, killing process.", e);
			process.destroy();
		}
		catch (IOException e) {
			log.error("Error reading input stream of process for ticket [" + ticket + "]", e);
		}
		finally {
			try {
	            // If the reader was never created, the raw stream is closed directly.
	            if (reader == null)
	            	is.close();
	            else
	            	reader.close();
            }
            catch (IOException e) {
            	log.warn("Error closing input stream of process for ticket [" + ticket + "]", e);
            }
		}
		
		try {
			int r = process.waitFor();
			if (r == 0)
				log.info("Process of ticket [{}] finished successfully.", ticket);
			else {
				log.error("Process of ticket [{}] finished with error code [{}].", ticket, r);
				ticket.setStatus(TicketStatus.FAILED);
			}
		} catch (InterruptedException e) {
			process.destroy();
			log.warn("Waiting for process of ticket [" + ticket + "] has been interrupted");
			ticket.setStatus(TicketStatus.FAILED);
		}
	}
	
	/**
	 * Converts a "normal" filename into a URL accepted by OpenOffice.
	 * 
	 * For MS-Windows backslashes are replaced by slashes and the URL
	 * is prefixed with "file:///", otherwise with "file://".
	 * 
	 * @param fn Normal filename
	 * @return URL suitable for OpenOffice
	 */
	private static final String fileNameToURL(String fn) {
		if (File.separatorChar == '\\') {
			return "file:///" + fn.replaceAll("\\\\", "/");
		}
		
		return "file://" + fn;
	}
	
	/**
	 * Predicts where the program will write its output: the input's base name plus the target
	 * extension, inside tempDir, which is the directory given to --outdir.
	 */
	private final Path getTempOutputFilename(String fn, TargetFileType targetType) {
		int pos = fn.lastIndexOf('/');
		if (File.separatorChar == '\\') {
			int pos2 = fn.lastIndexOf('\\');
			if (pos2 > pos)
				pos = pos2;
		}
		// pos now points just after the last separator, or at 0 when there is none, because
		// lastIndexOf returns -1.
		pos++;
		int dpos = fn.lastIndexOf('.');
		String baseName;
		// A dot only counts if it lies after the separator. For "/a.b/file", pos is 5 and dpos is
		// 2, so the base name is "file". For "/x/.hidden", dpos equals pos, so the base name keeps
		// the dot: ".hidden".
		if (dpos > pos)
			baseName = fn.substring(pos, dpos);
		else
			baseName = fn.substring(pos);
		
		return tempDir.resolve(baseName + "." + targetType.toExtension());
	}

	public boolean isConnected() {
		return tempDir != null;
	}

	@Override
	public void visit(OOoFileConversionTicket ticket) {
		
		try {
			checkConnection();
		} catch (Exception e) {
			log.error("Can't connect to LibreOffice under the path [" + oooExecutable + "].", e);
			ticket.setStatus(TicketStatus.FAILED);
			return;
		}
		
		log.info("convert: going to process [{}]", ticket);
		
		Path tmpOut = getTempOutputFilename(ticket.getOooFileName(), ticket.getTargetFileType());
		Path targetPath = Paths.get(ticket.getTargetFileName());
		
		List<String> command = new ArrayList<String>();
		command.add(oooExecutable);
		command.add("-env:UserInstallation=" + profilePath.toUri());
		command.add("--headless");
		command.add("--invisible");
		command.add("--convert-to");
		command.add(getConvertToOption(ticket.getTargetFileType()));
		command.add(fileNameToURL(ticket.getOooFileName()));
		command.add("--outdir");
		command.add(tempDir.toString());

		if (log.isDebugEnabled()) {
			log.debug("Running [{}]", command);
			log.debug("temporary output expected under [{}]", tmpOut);
		}
		
		ProcessBuilder pb = new ProcessBuilder(command);
		try {
	        Process process = pb.start();
	        // The process is exposed on the ticket only while it runs, and the finally block
	        // clears it again.
	        ticket.setProcess(process);
	        try {
	        	runSubprocess(process, ticket);
	        }
	        finally {
	        	ticket.setProcess(null);
	        }
	        
	        // A zero exit code is not enough on its own; the output file must also exist before
	        // the ticket is closed as successful.
	        if (ticket.getStatus() != TicketStatus.FAILED) {
	        	if (Files.exists(tmpOut)) {
	        		// REPLACE_EXISTING overwrites an existing target; if the move fails, the catch
	        		// below marks the ticket failed.
	        		Path destPath = Files.move(tmpOut, targetPath, StandardCopyOption.REPLACE_EXISTING);
	        		log.info("Successfully moved [" + tmpOut + "] of ticket [" + ticket + "] to target file [" + destPath + "].");
	    			ticket.setStatus(TicketStatus.CLOSEDOK);
	        	}
	        	else {
	        		log.error("Target file [" + tmpOut + "] of ticket [" + ticket + "] does not exist after successful conversion.");
	        		ticket.setStatus(TicketStatus.FAILED);
	        	}
	        }
	        else {
	        	// Output left by a failed run is deleted so that it does not remain in tempDir.
	        	if (Files.exists(tmpOut)) {
	        		log.error("Target file [" + tmpOut + "] of ticket [" + ticket + "] exist after failed conversion, deleting is now.");
	        		fileDeleter.deleteFile(tmpOut);
	        	}
	        }
        } catch (Throwable e) {
        	log.error("Process of ticket [" + ticket + "] could not be started.", e);
        	ticket.setStatus(TicketStatus.FAILED);
        }
    }

	@Override
	public void visit(OOoPrintFileTicket ticket) {
		
		try {
			checkConnection();
		} catch (Exception e) {
			log.error("Can't connect to LibreOffice under the path [" + oooExecutable + "].", e);
			ticket.setStatus(TicketStatus.FAILED);
			return;
		}
		
		log.info("convert: going to process [{}]", ticket);
		
		List<String> command = new ArrayList<String>();
		command.add(oooExecutable);
		command.add("-env:UserInstallation=" + profilePath.toUri());
		command.add("--headless");
		command.add("--invisible");
		if(ticket.getPrinterName() == null){
			command.add("-p");
		}
		else{
			command.add("--pt");
			command.add(ticket.getPrinterName());
		}
		command.add(fileNameToURL(ticket.getOooFileName()));
		
		// Pages, copy count, file name and printer tray are never added to the command; setting
		// any of them only logs a warning.
		if (ticket.getPages() != null
				|| ticket.getCopyCount() != null
				|| ticket.getFileName() != null
				|| ticket.getPrinterTray() != null) {
			log.warn("Support for advance printing options are not available in this oooengine version.");
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Running [{}]", command);
		}
		   
		ProcessBuilder pb = new ProcessBuilder(command);
		try {
	        Process process = pb.start();
	        runSubprocess(process, ticket);
	        
	        if (ticket.getStatus() != TicketStatus.FAILED) 
        		ticket.setStatus(TicketStatus.CLOSEDOK);
        } catch (Throwable e) {
        	log.error("Process of ticket [" + ticket + "] could not be started.", e);
        	ticket.setStatus(TicketStatus.FAILED);
        }
    }

	public String getOooExecutable() {
    	return oooExecutable;
    }

	/**
	 * The executable check runs only in connect, while each command uses the current value
	 * directly.
	 */
	public void setOooExecutable(String oooExecutable) {
    	this.oooExecutable = oooExecutable;
    }

	public IFileDeleter getFileDeleter() {
    	return fileDeleter;
    }

	/**
	 * Needed by disconnect and by failed conversions that leave output, since both call it.
	 */
	public void setFileDeleter(IFileDeleter fileDeleter) {
    	this.fileDeleter = fileDeleter;
    }
}
