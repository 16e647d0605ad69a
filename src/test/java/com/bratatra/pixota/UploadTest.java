/*
 * Walks the upload browser through marking and unmarking one image and all images, a two-image
 * upload, a re-upload of a sent image, and a cancelled upload of the memory card images, then
 * opens a preview. Each image's status is read with h.status. The await labels pair 21 with
 * marked, 0 with unmarked and 23 with sent. The server's document count builds up across the
 * sections: two, then three, then four.
 */
package com.bratatra.pixota;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.Test;

/** Upload photos: marking, upload with a gauge per image, sent, Cancel. */
public class UploadTest {
	/**
	 * Image paths under the handset's storage, as h.status takes them.
	 */
	static final String SUNSET = "phone/Images/sunset.jpg", HARBOUR = "phone/Images/harbour.jpg",
			GARDEN = "card/Images/garden.jpg", MOUNTAIN = "card/Images/mountain.jpg";

	@Test
	public void marksUploadsAndCancels() throws Exception {
		Handset h = new Handset();
		h.start();
		h.register();
		Canvas phone = h.browse(1, "Phone memory/");

		h.open(phone, "sunset.jpg");
		Handset.await("marked", 5, () -> h.status(SUNSET) == 21);
		h.open(phone, "sunset.jpg");
		Handset.await("unmarked", 5, () -> h.status(SUNSET) == 0);
		Keys.press(phone, "Mark all");
		Handset.await("all marked", 5, () -> h.status(SUNSET) == 21 && h.status(HARBOUR) == 21);
		Keys.press(phone, "Unmark all");
		Handset.await("all unmarked", 5, () -> h.status(SUNSET) == 0 && h.status(HARBOUR) == 0);

		Keys.press(phone, "Mark all");
		Handset.await("all marked", 5, () -> h.status(SUNSET) == 21 && h.status(HARBOUR) == 21);
		Keys.press(phone, "Upload");
		Form upload = (Form) h.waitFor("Upload Status");
		// The status form holds one item per image being uploaded.
		assertEquals(2, upload.size());
		Handset.await("both documents", 90, () -> h.documents().length == 2);
		Handset.await("both sent", 90, () -> h.status(SUNSET) == 23 && h.status(HARBOUR) == 23);
		Handset.await("the browser again", 10, () -> h.current() == phone);

		// Un/Mark on a sent image marks it again, and Upload sends it again
		h.open(phone, "sunset.jpg");
		Handset.await("marked again", 5, () -> h.status(SUNSET) == 21);
		Keys.press(phone, "Upload");
		upload = (Form) h.waitFor("Upload Status");
		assertEquals(1, upload.size());
		// Each item's label starts with the file name followed by a space.
		assertTrue(upload.get(0).getLabel().startsWith("sunset.jpg "));
		Handset.await("sent again", 90, () -> h.documents().length == 3 && h.status(SUNSET) == 23);
		Handset.await("the browser again", 10, () -> h.current() == phone);

		// Cancel: the transfers stop and the images are marked again
		h.open(phone, "UP");
		Canvas root = h.browser(phone);
		h.open(root, "Memory Card/");
		Canvas card = h.browser(root);
		Keys.press(card, "Mark all");
		Handset.await("marked", 5, () -> h.status(GARDEN) == 21 && h.status(MOUNTAIN) == 21);
		Keys.press(card, "Upload");
		// Cancel is pressed only once the first card image has arrived as the fourth document.
		Handset.await("the first of the two", 20, () -> h.documents().length == 4);
		h.press("Upload Status", "Cancel");
		Handset.await("the browser again", 20, () -> h.current() == card);
		assertEquals(21, h.status(GARDEN));
		assertEquals(21, h.status(MOUNTAIN));
		// After the cancel, both card images are marked again and the connection queue holds
		// nothing.
		assertEquals(0, ((Integer) Handset.call(Handset.call(h.model(), "getConnectionQueue"), "getConnectionCount")).intValue());

		// Preview shows the picture
		Handset.select(card, "garden.jpg");
		Keys.press(card, "Preview");
		h.waitFor("Show Picture");
	}
}
