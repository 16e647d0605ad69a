/*
 * Checks ThumbnailExtractor.extractThumbnail on a photo with an embedded thumbnail, on one
 * without, on a truncated header, and on the thumbnail copied after five leading bytes. A null
 * result means no thumbnail was found. The timeouts turn a read that never ends into a test
 * failure.
 */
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
		// The returned bytes must stop at the thumbnail's own last byte, with nothing after it.
		assertEquals((byte) 0xD9, thumb[thumb.length - 1]);
	}

	@Test(timeout = 10000)
	public void findsNoneWithoutExifOrThumbnail() throws Exception {
		assertNull(ThumbnailExtractor.extractThumbnail(new FileInputStream("stubs/data/photos/card/Images/garden.jpg")));
		// an EXIF header, then the end of the file
		assertNull(ThumbnailExtractor.extractThumbnail(new ByteArrayInputStream(new byte[] { -1, -40, -1, -31, 0, 8, 1, 2, 3 })));
	}

	@Test(timeout = 10000)
	public void findsAThumbnailAtAnOddOffset() throws Exception {
		byte[] thumb = ThumbnailExtractor.extractThumbnail(new FileInputStream("stubs/data/photos/phone/Images/sunset.jpg"));
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		jpeg.write(new byte[] { -1, -40, -1, -31, 0 });
		// The five leading bytes shift the thumbnail to an odd offset, and the same bytes must
		// still come back.
		jpeg.write(thumb);
		assertArrayEquals(thumb, ThumbnailExtractor.extractThumbnail(new ByteArrayInputStream(jpeg.toByteArray())));
	}
}
