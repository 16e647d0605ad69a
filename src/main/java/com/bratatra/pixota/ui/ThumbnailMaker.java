package com.bratatra.pixota.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import org.kobjects.lcdui.ScaleImage;

/**
 * Loads a picture file and scales it to fit the preview canvas.
 */
final class ThumbnailMaker {

	/**
	 * Reads the whole picture file.
	 */
	public byte[] loadPictureWithoutChecks(String fileUrl) throws IOException {
		// The connection is closed on every path, including when reading throws.
		FileConnection connection = (FileConnection) Connector.open(fileUrl, Connector.READ);
		try {
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			connection.close();
		}
	}

	/**
	 * Decodes the picture and scales it, keeping its proportions, to fit the preview canvas.
	 * Returns null when loading was stopped or the picture cannot be decoded.
	 */
	public Image createScaledImage(byte[] data, boolean loading) {
		// loading false means the caller has stopped loading.
		if (!loading || data == null) {
			return null;
		}
		try {
			Image image = Image.createImage(data, 0, data.length);
			MeasureCanvas screen = new MeasureCanvas();
			int width = image.getWidth();
			int height = image.getHeight();
			// Aspect ratios are compared by cross-multiplying. Example: 640x480 on a 240x320
			// canvas is wider, so it becomes 240x180.
			if (width * screen.getHeight() > height * screen.getWidth()) {
				height = height * screen.getWidth() / width;
				width = screen.getWidth();
			} else {
				width = width * screen.getHeight() / height;
				height = screen.getHeight();
			}
			// This keeps at least one pixel for very thin pictures.
			return ScaleImage.scaleImage(image, Math.max(width, 1), Math.max(height, 1));
		} catch (OutOfMemoryError e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
