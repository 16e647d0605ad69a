package com.bratatra.pixota.model;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The embedded EXIF thumbnail, and none where the photo has none. */
public class ThumbnailExtractorTest {
	@Test
	public void extractsTheExifThumbnail() throws Exception {
		byte[] thumb = ThumbnailExtractor.extractThumbnail(new FileInputStream("stubs/data/photos/phone/Images/sunset.jpg"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(thumb));
		assertEquals(160, image.getWidth());
		assertEquals(120, image.getHeight());
		assertEquals((byte) 0xD9, thumb[thumb.length - 1]);
	}

	@Test
	public void findsNoneWithoutExif() throws Exception {
		assertNull(ThumbnailExtractor.extractThumbnail(new FileInputStream("stubs/data/photos/card/Images/garden.jpg")));
	}
}
