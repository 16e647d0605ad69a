package com.bratatra.pixota.model;

import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extracts the EXIF thumbnail of a JPEG stream.
 */
public final class ThumbnailExtractor {

	/**
	 * The logger.
	 */
	private static Logger logger;

	/**
	 * Reads the stream and returns the embedded thumbnail JPEG, or null if
	 * none is found.
	 */
	public static byte[] extractThumbnail(InputStream aInputStream) {

		// Resets the shared static logger on every call.
		logger = Logger.getLogger("JSR75ContactAccess");
		logger.setConfig(LogConfig.observableLog);

		int current = 0;
		int size = 0;

		// Read in the data
		// 1. the image
		try {
			// read JPEG start marker
			current = readUnsignedShort(aInputStream);
			// 0xFFD8 is the JPEG start-of-image marker.
			if (current != 0xFFD8) {
				// that's no JPEG file:
				logger
						.error("extractThumbData(), Wrong JPEG header.");
				return null;
			}
		} catch (IOException e) {
			logger
					.error(new StringBuffer()
							.append(
									"extractThumbData(), IOException when reading JPEG header: ")
							.append(e).toString());
			return null;
		}
		// 2. check for EXIF header
		try {
			current = readUnsignedShort(aInputStream);
			// 0xFFE1 is the APP1 marker that holds EXIF data. It must directly follow the start
			// marker.
			if (current != 0xFFE1) {
				// no EXIF header:
				logger
						.error("extractThumbData(), No exif header available.");
				return null;
			}
		} catch (IOException e) {
			logger
					.error(new StringBuffer()
							.append(
									"extractThumbData(), IOException when reading JPEG header: ")
							.append(e).toString());
			return null;
		}

		// 3. identify the data area of the thumb nail:
		boolean isThumbFound = false;
		try {
			current = readUnsignedShort(aInputStream);
			// Scans one byte at a time, so a marker at an odd offset is found too. The scan stops at
			// 0xFFC0 or at the end of the stream (-1) without a thumbnail.
			do {
				if (current == 0xFFD8) {
					logger
							.error(new StringBuffer()
									.append(
											"extractThumbData(), found thumb SOI! current=")
									.append(current).toString());
					isThumbFound = true;
					break;
				}

				int next = aInputStream.read();
				current = next == -1 ? -1 : ((current << 8) | next) & 0xFFFF;

			} while (current != 0xFFC0 && current != -1);
			if (!isThumbFound) {
				// no complete thumb:
				return null;
			}
		} catch (IOException e) {
			logger
					.error(new StringBuffer()
							.append(
									"extractThumbData(), IOException when reading thumb nail (!) JPEG header: ")
							.append(e).toString());
			return null;
		}

		// 4. read the thumb nail data up to its EOI marker:
		ByteArrayOutputStream thumbOut = new ByteArrayOutputStream();
		try {
			// Writes back the 0xFF 0xD8 start marker that the scan consumed.
			thumbOut.write(255);
			thumbOut.write(216);

			while (true) {
				size = aInputStream.read();
				if (size == -1) {
					// stream ended before the thumbnail was complete
					return null;
				}
				thumbOut.write(size);
				// After 0xFF, the next byte is written unchecked. 217 (0xD9) marks end of image
				// and ends the copy. A -1 at that point is written as 0xFF.
				if (size == 255) {
					size = aInputStream.read();
					thumbOut.write(size);
					if (size == 217) {
						break;
					}
				}
			}

		} catch (IOException e) {
			logger
					.error(new StringBuffer()
							.append(
									"extractThumbData(), IOException when reading thumb nail (!) data: ")
							.append(e).toString());
			return null;
		}

		return thumbOut.toByteArray();
	}

	/**
	 * Reads two bytes as a big-endian value.
	 */
	private static int readUnsignedShort(InputStream in) throws IOException {
		// read returns -1 at end of stream, so the combined value is then no valid marker.
		return (in.read() << 8) | in.read();
	}
}
