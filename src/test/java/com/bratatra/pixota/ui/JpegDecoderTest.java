/*
 * Checks JpegDecoder against reference pixels: each image is made with ImageIO or read from the
 * sample photos, decoded by ImageIO and by JpegDecoder through a JpegImageData callback that
 * records size and pixels, then compared channel by channel within a tolerance. Other tests cover
 * the header-only size read, JpegImageData's one-pixel-per-block scaling, repeated decodes under a
 * timeout, and a released decoder.
 */
package com.bratatra.pixota.ui;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The baseline decoder against JPEGs whose pixels are known. */
public class JpegDecoderTest {
	/**
	 * ImageIO's JPEG writer is lossy, so every comparison against the source image allows a
	 * tolerance.
	 */
	static byte[] jpeg(BufferedImage image) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** Decodes every pixel. */
	static int[] decode(byte[] data, int width, int height) throws Exception {
		// The anonymous subclass fills these arrays; pixels is row-major, so (x, y) lands at y *
		// width + x.
		final int[] pixels = new int[width * height];
		final int[] size = new int[2];
		new JpegDecoder().decode(new ByteArrayInputStream(data), new AbstractImageBrowser.JpegImageData() {
			public void setSize(int w, int h) {
				size[0] = w;
				size[1] = h;
			}

			public void setPixel(int x, int y, int argb) {
				pixels[y * width + x] = argb;
			}
		});
		assertArrayEquals(new int[] { width, height }, size);
		return pixels;
	}

	/** Each channel of the decoded pixel within tolerance of the expected RGB. */
	static void assertPixel(int expected, int argb, int tolerance) {
		// Shifts 0, 8 and 16 test blue, green and red, and the alpha byte is ignored. Example:
		// 0x205ac0 against 0x1e5ac8 differs by 8 in blue and 2 in red, passing at tolerance 8.
		for (int shift = 0; shift < 24; shift += 8) {
			int d = Math.abs(((argb >> shift) & 0xff) - ((expected >> shift) & 0xff));
			assertTrue(Integer.toHexString(argb) + " for " + Integer.toHexString(expected), d <= tolerance);
		}
	}

	@Test
	public void decodesGreyImagesExactly() throws Exception {
		BufferedImage grey = new BufferedImage(21, 13, BufferedImage.TYPE_BYTE_GRAY);
		// A horizontal ramp: column x holds x * 12, from 0 up to 240.
		for (int x = 0; x < 21; x++) for (int y = 0; y < 13; y++) grey.getRaster().setSample(x, y, 0, x * 12);
		for (byte[] data : new byte[][] { jpeg(grey), Files.readAllBytes(Paths.get("stubs/data/photos/card/Images/mountain.jpg")) }) {
			BufferedImage reference = ImageIO.read(new ByteArrayInputStream(data));
			int w = reference.getWidth(), h = reference.getHeight();
			int[] pixels = decode(data, w, h);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int v = reference.getRaster().getSample(x, y, 0);
					// The reference grey sample is spread into all three channels, and the decoder
					// must match within 1.
					assertPixel(v << 16 | v << 8 | v, pixels[y * w + x], 1);
				}
			}
		}
	}

	@Test
	public void decodesColourBlocks() throws Exception {
		int[] colours = { 0xff0000, 0x00c000, 0x1e5ac8, 0xffffff };
		BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		for (int i = 0; i < 4; i++) {
			g.setColor(new Color(colours[i]));
			// Four 24x16 quadrants: i = 0 top left, 1 top right, 2 bottom left, 3 bottom right.
			g.fillRect(i % 2 * 24, i / 2 * 16, 24, 16);
		}
		int[] pixels = decode(jpeg(image), 48, 32);
		// Samples each quadrant's centre, away from colour edges; for i = 3 that is x = 32, y =
		// 24.
		for (int i = 0; i < 4; i++) assertPixel(colours[i], pixels[(i / 2 * 16 + 8) * 48 + i % 2 * 24 + 8], 8);

		// a photo: close to the reference decoder, which smooths the colour planes where this one
		// repeats their samples, so colour edges differ
		byte[] sunset = Files.readAllBytes(Paths.get("stubs/data/photos/phone/Images/sunset.jpg"));
		BufferedImage reference = ImageIO.read(new ByteArrayInputStream(sunset));
		pixels = decode(sunset, 320, 240);
		long total = 0;
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 320; x++) {
				int a = reference.getRGB(x, y), b = pixels[y * 320 + x];
				for (int shift = 0; shift < 24; shift += 8) total += Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff));
			}
		}
		// Keeps the mean absolute channel difference under 2.
		assertTrue("mean difference " + total / (3.0 * 320 * 240), total < 2 * 3 * 320 * 240);
	}

	@Test
	public void readsTheMainFrameSizeAndKeepsOnePixelOfEveryEightByEightBlock() throws Exception {
		JpegDecoder header = new JpegDecoder();
		header.decode(Files.readAllBytes(Paths.get("stubs/data/photos/phone/Images/sunset.jpg")));
		assertArrayEquals(new int[] { 320, 240 }, header.getResolution()); // not its 160x120 thumbnail

		byte[] data = Files.readAllBytes(Paths.get("stubs/data/photos/card/Images/mountain.jpg"));
		AbstractImageBrowser.JpegImageData scaled = new AbstractImageBrowser.JpegImageData();
		// The full size is 800x600, while decode keeps one pixel per 8x8 block, giving 100x75.
		assertArrayEquals(new int[] { 800, 600 }, scaled.extractResolution(data));
		scaled.decode(data);
		assertEquals(100, scaled.getWidth());
		assertEquals(75, scaled.getHeight());
		int v = ImageIO.read(new ByteArrayInputStream(data)).getRaster().getSample(400, 80, 0);
		// Scaled pixel (50, 10) is the first pixel of the block at (400, 80), where the reference
		// is sampled.
		assertPixel(v << 16 | v << 8 | v, scaled.getPixels()[10 * 100 + 50], 1);

		// a size that is no multiple of eight: the partial blocks keep their first pixel
		BufferedImage odd = new BufferedImage(804, 604, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = odd.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		// Only columns 800 to 803 are white, so they alone fill the last, partial block column.
		g.fillRect(800, 0, 4, 604);
		g.dispose();
		scaled = new AbstractImageBrowser.JpegImageData();
		scaled.decode(jpeg(odd));
		// 804 / 8 and 604 / 8 round up to 101 and 76 blocks.
		assertEquals(101, scaled.getWidth());
		assertEquals(76, scaled.getHeight());
		// Column 100 starts at x = 800 (white) and column 99 at x = 792 (black); the wide
		// tolerance allows for JPEG error beside the sharp edge.
		assertPixel(0xffffff, scaled.getPixels()[75 * 101 + 100], 40);
		assertPixel(0, scaled.getPixels()[75 * 101 + 99], 40);
	}

	/** The browser's sequence for each picture: a caller whose worker ends first still wakes. */
	@Test(timeout = 60000)
	public void aWorkerThatEndsBeforeTheCallerWaitsStillWakesIt() throws Exception {
		byte[] data = Files.readAllBytes(Paths.get("stubs/data/photos/card/Images/mountain.jpg"));
		AbstractImageBrowser.JpegImageData image = null;
		// Repeating the sequence 500 times makes the ordering in the test name likely to occur; a
		// caller left waiting trips the timeout.
		for (int i = 0; i < 500; i++) {
			image = new AbstractImageBrowser.JpegImageData();
			image.extractResolution(data);
			image.decode(data);
		}
		assertEquals(100, image.getWidth());
		assertEquals(75, image.getHeight());
	}

	@Test(expected = java.io.IOException.class)
	public void aReleasedDecodeStops() throws Exception {
		JpegDecoder decoder = new JpegDecoder();
		// Releasing before decoding, so the decode must throw IOException.
		decoder.release();
		decoder.decode(new ByteArrayInputStream(Files.readAllBytes(Paths.get("stubs/data/photos/card/Images/mountain.jpg"))),
				new AbstractImageBrowser.JpegImageData());
	}
}
