package com.bratatra.pixota;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.*;

import org.junit.Test;

/** PaginatedListCanvas paging: 14 photos over two pages of the 3x3 grid, both ways round; a picture that cannot be read. */
public class PagingTest {
	@Test
	public void pagesForwardAndBack() throws Exception {
		Handset h = new Handset();
		h.start();
		File many = h.file("card/Images/Many");
		many.mkdirs();
		for (int i = 1; i <= 14; i++) {
			// The names are zero-padded so they sort in number order.
			Files.copy(h.file("card/Images/garden.jpg").toPath(), new File(many, "p" + (i < 10 ? "0" : "") + i + ".jpg").toPath());
		}
		File broken = h.file("card/Images/Broken");
		broken.mkdirs();
		// A link to a missing file is listed but cannot be read.
		Files.createSymbolicLink(new File(broken, "lost.jpg").toPath(), new File(broken, "gone.jpg").getAbsoluteFile().toPath());
		h.register();
		h.pick("Select Option", 0);
		h.pick("Select Source", 0);
		Canvas root = h.browser(null);
		h.open(root, "Memory Card/");
		Canvas card = h.browser(root);
		h.open(card, "Many/");
		Canvas first = h.browser(card);
		// The first page holds UP plus eight photos, filling the 3x3 grid. The second page holds
		// the other six.
		assertEquals(9, Handset.names(first).size());
		assertEquals("UP", Handset.names(first).get(0));

		// Three DOWN presses from row 0 move past row 2.
		for (int i = 0; i < 3; i++) Keys.key(first, Canvas.DOWN); // past the last row
		Canvas second = h.browser(first);
		assertEquals(6, Handset.names(second).size());
		Set<String> all = new HashSet<String>(Handset.names(first));
		all.addAll(Handset.names(second));
		// The set removes duplicates: 15 means no entry appears on both pages.
		assertEquals(15, all.size()); // UP and the 14 photos

		Keys.key(second, Canvas.UP); // before the first row: back to the first page
		Canvas again = h.browser(second);
		assertEquals(Handset.names(first), Handset.names(again));
		for (int i = 0; i < 3; i++) Keys.key(again, Canvas.UP); // from its last row round to the last page
		Canvas last = h.browser(again);
		assertEquals(Handset.names(second), Handset.names(last));
		// the cursor on the last of the six entries: row 1, column 2
		assertEquals(2, ((Integer) Handset.get(last, "selColumn")).intValue());
		assertEquals(1, ((Integer) Handset.get(last, "selRow")).intValue());

		// Go up; a picture that cannot be read gets the error image
		Keys.press(last, "Go up");
		Canvas up = h.browser(last);
		h.open(up, "Broken/");
		Canvas folder = h.browser(up);
		Object owner = Handset.get(folder, "owner");
		// errorImage is declared in the owner's superclass.
		java.lang.reflect.Field error = owner.getClass().getSuperclass().getDeclaredField("errorImage");
		error.setAccessible(true);
		Object lost = Handset.call(folder, "getItem", Handset.names(folder).indexOf("lost.jpg"));
		// Thumbnails load in the background. The check compares identity with the error image.
		Handset.await("the error image", 20, () -> Handset.call(lost, "getThumbnail") == error.get(owner));
	}
}
