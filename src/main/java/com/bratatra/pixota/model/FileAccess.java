package com.bratatra.pixota.model;

import com.bratatra.pixota.ui.PixotaMIDlet;
import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileAccess {

	/**
	 * Uses the file.separator system property, or "/" when the platform leaves it undefined;
	 * getRoots puts it in front of each root.
	 */
	public static final String fileSeparator = System.getProperty("file.separator") != null ? System
			.getProperty("file.separator")
			: "/";
	/**
	 * The Logger.
	 */
	private Logger logger;

	/**
	 * Constructor class.
	 */
	public FileAccess() {
		logger = Logger.getLogger("JSR75FileAccess");
		logger.setConfig(LogConfig.fileAccessLog);
	}

	/**
	 * Each root comes back starting with fileSeparator. A root reported as "\C:/" loses the
	 * leading backslash and, with "/" as the separator, becomes "/C:/", while "SDCard/" becomes
	 * "/SDCard/". The Vector holds Strings, and each root is added by the loop's update clause
	 * after the body has rewritten it.
	 */
	public Vector getRoots() throws SecurityException {
		Vector roots = new Vector(2);

		String root;
		for (Enumeration en = FileSystemRegistry.listRoots(); en
				.hasMoreElements(); roots.addElement(root)) {
			root = (String) en.nextElement();
			if (root.startsWith("\\"))
				// strip a leading backslash
				root = root.substring(1, root.length());
			root = fileSeparator + root;
			logger.debug(new StringBuffer().append(
					"getRoots(), root found=").append(root).toString());
		}

		return roots;
	}

	/**
	 * Opens directoryLocator read-only and returns its list() enumeration. It returns null when
	 * the directory does not exist or when opening or listing throws IOException. The connection
	 * is closed before returning, after the enumeration has been obtained.
	 */
	public synchronized Enumeration listDirectory(String directoryLocator)
			throws SecurityException {

		Enumeration tmpElements = null;
		FileConnection tmpConnection = null;

		try {
			logger.debug(new StringBuffer().append(
					"getDirectoryElements(), directoryLocator=").append(
					directoryLocator).toString());
			tmpConnection = (FileConnection) Connector.open(directoryLocator,
					Connector.READ);

			if (!tmpConnection.exists()) {
				tmpElements = null;
			} else {
				tmpElements = tmpConnection.list();
			}
		} catch (IOException ex) {
			logger.error(new StringBuffer().append(
					"getDirectoryElements(), IOException: ").append(ex)
					.toString());
		} finally {
			try {
				if (tmpConnection != null) {
					tmpConnection.close();
				}
			} catch (IOException e) {

				logger.error(new StringBuffer()
						.append(
								"getDirectoryElements(), IOException closing InputStream/FileConnection: ")
						.append(e).toString());
			}
		}
		return tmpElements;
	}

	public synchronized byte[] readFile(String filenameWithUrl)
			throws SecurityException {

		FileConnection tmpConnection = null;
		InputStream tmpDataStream = null;
		byte[] data = new byte[0];
		byte[] result = null;

		try {
			String updatedFilenameWithUrl = filenameWithUrl;
			if (filenameWithUrl.indexOf("file://") == -1) {
				// means that a file from the internal storage is to
				// retrieve:
				String tmpBaseDirectory = getBaseDirectory();
				if (tmpBaseDirectory == null) {
					return null;
				}
				updatedFilenameWithUrl = tmpBaseDirectory + "temp/" + filenameWithUrl;
			}

			tmpConnection = (FileConnection) Connector.open(
					updatedFilenameWithUrl, Connector.READ);

			if (!tmpConnection.exists()) {
				logger.debug("getData(), File does not exist!");
				return null;
			}

			tmpDataStream = tmpConnection.openInputStream();
			long fSize = tmpConnection.fileSize();
			int length;
			// Each pass allocates an array 1024 bytes longer, copies the bytes kept so far and
			// appends this read, so the result length is a multiple of 1024. For a 2500-byte file
			// read in full 1024-byte reads, offsets run 0, 1024, 2048 and the returned array is
			// 3072 bytes, whose last 572 are zero.
			for (int offset = 0; offset < fSize; offset += length) {
				byte[] bytes = new byte[1024];
				length = tmpDataStream.read(bytes, 0, 1024);
				result = new byte[data.length + 1024];
				System.arraycopy(data, 0, result, 0, offset);
				System.arraycopy(bytes, 0, result, offset, length);
				data = result;
			}

			tmpDataStream.close();
			tmpConnection.close();

			return data;

		} catch (IOException ex) {
			logger.error(new StringBuffer().append(
					"getData(), IOException: ").append(ex.getMessage())
					.toString());
			return null;
		} finally {
			try {
				if (tmpDataStream != null) {
					tmpDataStream.close();
				}
				if (tmpConnection != null) {
					tmpConnection.close();
				}
			} catch (IOException e) {
				logger.error(new StringBuffer().append(
						"getData(), IOException closing InputStream/FileConnection: ")
						.append(e).toString());
			}
		}
	}

	/**
	 * Reads up to length bytes starting at offset. The array is always length long, so a short
	 * read leaves zero bytes at the end. Returns null for a missing file or a read error.
	 */
	public synchronized byte[] readChunk(String updatedLocator, int offset,
			int length) throws SecurityException {

		byte[] data = new byte[length];
		FileConnection connection = null;
		InputStream in = null;
		boolean retry = false;

		try {
			connection = (FileConnection) Connector.open(updatedLocator,
					Connector.READ);
			if (!connection.exists()) {
				logger.error("getData(), File does not exist!");
				return null;
			}
			in = connection.openInputStream();
			// The skip lets a caller fetch a file in consecutive chunks: when skip and read cover
			// their full counts, offset 4096 with length 1024 yields bytes 4096 to 5119.
			in.skip(offset); // resume
			int numRead = in.read(data, 0, length);
			logger.debug(new StringBuffer().append(
					"getData(), read data with #bytes=").append(numRead)
					.toString());
		} catch (IOException e) {
			logger.error(new StringBuffer().append(
					"getData(), IOException when reading: ").append(e)
					.toString());
			logger.error(new StringBuffer().append("getData(), IOException message: ").append(e.getMessage()).toString());
			retry = true;
			// After an IOException the finally block runs and returns null, which replaces this
			// return value.
			return data;
		} finally {
			logger.debug("getData(), finally close.");
			try {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
				logger
						.error(new StringBuffer()
								.append(
										"getData(), IOException closing InputStream/FileConnection: ")
								.append(e).toString());
			}
			logger.debug("getData(), after finally close.");

			// after a read error no chunk is returned
			if (retry) {
				return null;
			}
		}
		return data;
	}

	/**
	 * Returns the file size cast to int, or 0 when the file is missing or an IOException occurs,
	 * so an empty file and a failure give the same result. A size above Integer.MAX_VALUE does not
	 * fit an int and wraps.
	 */
	public synchronized int getFileSize(String fileUrl)
			throws SecurityException {

		FileConnection tmpConnection = null;
		int result = 0;

		try {
			tmpConnection = (FileConnection) Connector.open(fileUrl,
					Connector.READ);

			if (!tmpConnection.exists()) {
				logger.debug("getFileSize(), File does not exist! Return file size 0.");
				return 0;
			}
			result = (int) tmpConnection.fileSize();
			logger.debug(new StringBuffer().append(
					"getFileSize(), determined size=").append(result)
					.toString());
		} catch (IOException ex) {
			logger.error(new StringBuffer().append(
					"getFileSize(), IOException reading the size: ").append(ex)
					.toString());
		} finally {
			try {
				if (tmpConnection != null) {
					tmpConnection.close();
				}
			} catch (IOException e) {
				logger.error(new StringBuffer().append(
						"getFileSize(), IOException closing file connection: ")
						.append(e).toString());
			}
		}
		return result;
	}

	/**
	 * Appends data to fileName in the base directory's temp/ folder and creates the folder and the
	 * file when they are missing. An existing file is opened at its current size, so repeated
	 * calls add to its content instead of replacing it. Nothing is written without a base
	 * directory, and IOException or OutOfMemoryError is logged, not thrown.
	 */
	public synchronized void writeFile(String fileName, byte[] data)
			throws SecurityException {

		FileConnection connection = null;
		OutputStream out = null;

		String baseDir = getBaseDirectory();
		if (baseDir == null) {
			return;
		}
		String filenameWithPath = baseDir + "temp/";

		try {
			// With no mode given, the connection opens read-write, which mkdir and create need.
			connection = (FileConnection) Connector
					.open(filenameWithPath);

			// get connection to folder
			if (!connection.exists()) {
				connection.mkdir();
			}

			filenameWithPath = filenameWithPath + fileName;

			// The folder connection is closed before the file connection replaces it; finally
			// closes the file connection.
			connection.close();
			connection = (FileConnection) Connector.open(filenameWithPath);

			// create the file/empty file
			if (!connection.exists()) {
				connection.create();
				out = connection.openOutputStream();
			} else {
				out = connection.openOutputStream(connection.fileSize());
			}
			out.write(data);
			logger.debug(new StringBuffer()
					.append("storeDate(), file written=").append(
							connection.getURL()).toString());
		} catch (OutOfMemoryError e) {
			logger.error(new StringBuffer().append(
					"storeData(), OutOfMemoryError: ").append(e.getMessage())
					.toString());
		} catch (IOException ex) {
			logger.error(new StringBuffer().append(
					"storeData(), IOException: ").append(ex.getMessage())
					.toString());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
				logger
						.error(new StringBuffer()
								.append(
										"storeData(), IOException closing OutputStream/FileConnection: ")
								.append(e).toString());
			}
		}
	}

	/**
	 * A missing base directory or a missing file makes the call do nothing, and IOException is
	 * only logged.
	 */
	public synchronized void deleteFile(String fileName) throws SecurityException {

		String baseDir = getBaseDirectory();
		if (baseDir == null) {
			return;
		}
		String filenameWithPath = baseDir + "temp/" + fileName;
		FileConnection connection = null;

		try {
			connection = (FileConnection) Connector
					.open(filenameWithPath);

			if (connection == null) {
				return;
			}
			// file does not exist, do nothing
			if (!connection.exists()) {
				return;
			}
			connection.delete();
			logger.debug("deleteFile(), file deleted.");
		} catch (IOException ex) {
			logger.error(new StringBuffer().append(
					"deleteFile(), IOException: ").append(ex.getMessage())
					.toString());
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
				logger
						.error(new StringBuffer()
								.append(
										"deleteFile(), IOException closing OutputStream/FileConnection: ")
								.append(e).toString());
			}
		}
	}

	/**
	 * Tries to determine the base directory to use for the loading and saving
	 * of photos. If no directory could be determined, null is returned.
	 * 
	 * @return the JSR75 base directory.
	 */
	public String getBaseDirectory() {
		String result = null;

		// Tries the private, photos, graphics and videos directory properties in that order and
		// keeps the first one that is set.
		result = System.getProperty("fileconn.dir.private");
		if (result == null) {
			result = System.getProperty("fileconn.dir.photos");
		}
		if (result == null) {
			result = System.getProperty("fileconn.dir.graphics");
		}
		if (result == null) {
			result = System.getProperty("fileconn.dir.videos");
		}
		// determine the rest seperately:
		if (result == null) {
			// means that the phone property is not understood:
			String tmpSonyPhoneProperty = System.getProperty("com.sonyericsson.imei");
			// Only when none of those properties exists does a vendor property or the manufacturer
			// string pick a fixed root. Otherwise the method returns null, and the temp/
			// operations above return early.
			if (tmpSonyPhoneProperty != null) {
				result = "file:///c:/other/";
			} else if (PixotaMIDlet.phoneManufacturer.equals("moto")) {
				result = "file:///a/";
			}
		}
		return result;
	}

}
