/*
 * Checks that an upload interrupted partway resumes and that the server ends with the whole image.
 * CuttingServer stores only the first 1000 bytes of the third non-empty chunk and throws, just
 * once. The client must carry on from what the server holds, so the stored image must equal the
 * written noise picture byte for byte.
 */
package com.bratatra.pixota;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.*;

import org.junit.Test;

import host.Server;

/** UploadConnection resumes from the offset the server holds: the document comes out whole. */
public class ResumeTest {
	/** Cuts the third chunk after 1000 bytes, once. */
	static class CuttingServer extends Server {
		/**
		 * chunks counts only non-empty bodies, and cut records that the cut took place.
		 */
		int chunks;
		boolean cut;

		CuttingServer(int port, File dir) throws IOException {
			super(port, dir);
		}

		protected synchronized String upload(String id, int length, byte[] body) throws IOException {
			// The && skips the increment for an empty body. The count equals 3 only once, so every
			// later chunk passes through unchanged.
			if (body.length > 0 && ++chunks == 3) {
				super.upload(id, length, Arrays.copyOf(body, 1000));
				cut = true;
				throw new IOException("connection lost");
			}
			return super.upload(id, length, body);
		}
	}

	@Test
	public void anInterruptedUploadResumesFromTheServersOffset() throws Exception {
		Handset h = new Handset();
		h.server.stop();
		CuttingServer server = new CuttingServer(h.port, h.serverDir);
		h.server = server;
		server.start();
		BufferedImage noise = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		// Noise from a fixed seed compresses poorly, so the JPEG is large and the same on every
		// run.
		for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) noise.setRGB(x, y, random.nextInt());
		h.start();
		File big = h.file("phone/Images/big.jpg");
		ImageIO.write(noise, "jpg", big);
		assertTrue(big.length() > 2 * 20385);
		h.register();

		Canvas phone = h.browse(1, "Phone memory/");
		h.open(phone, "big.jpg");
		Handset.await("marked", 5, () -> h.status("phone/Images/big.jpg") == 21);
		Keys.press(phone, "Upload");
		Handset.await("the document", 30, () -> h.documents().length == 1);
		assertTrue(server.cut);
		File image = new File(h.documents()[0].getPath().replace(".xml", ".jpg"));
		assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(image.toPath()));
	}
}
