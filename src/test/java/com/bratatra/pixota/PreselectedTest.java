/*
 * Starts the application with a preselected flow setting and checks that the file browser carries
 * the menu commands itself. For the postcard flow it opens About from the browser and goes back to
 * the source list. For the photo album flow it checks that the browser offers Exit and Un/Mark.
 */
package com.bratatra.pixota;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.Test;

/** With a preselected flow the menu is skipped and the browser carries the menu commands. */
public class PreselectedTest {
	@Test
	public void postcardFlowStartsInTheSourceListAndTheBrowserHasTheMenu() throws Exception {
		Handset h = new Handset();
		h.start("preselected_app_state: postcard");
		h.register2("Select Source");
		h.pick("Select Source", 0);
		Canvas browser = h.browser(null);
		for (String label : new String[] { "About", "Terms & Conditions", "Help", "Exit" }) {
			assertTrue(label, Keys.has(browser, label));
		}
		Keys.press(browser, "About");
		assertTrue(Handset.text(h.waitFor("Application Menu")).contains("Photography powered by PixOTA"));
		h.press("Application Menu", "Back");
		h.waitFor("Select Source");

		h.start("preselected_app_state: photoalbum");
		browser = h.browser(null);
		assertTrue(Keys.has(browser, "Exit"));
		assertTrue(Keys.has(browser, "Un/Mark"));
	}
}
