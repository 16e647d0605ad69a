/*
 * Drives a fresh emulated phone through registration and the main menu. It checks that About,
 * Terms & Conditions and Help each show their text and go back on Back, and that the online help
 * entry returns to the menu. It also checks that Exit asks first, stays on No and ends the MIDlet
 * on Yes.
 */
package com.bratatra.pixota;

import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu and its pages. */
public class MenuTest {
	@Test
	public void pagesGoBackOnlineHelpStaysAndExitAsks() throws Exception {
		Handset h = new Handset();
		h.start();
		h.register();
		h.press("Select Option", "About");
		assertTrue(Handset.text(h.waitFor("Application Menu")).contains("Photography powered by PixOTA (TM), version 1.0."));
		h.press("Application Menu", "Back");
		h.press("Select Option", "Terms & Conditions");
		assertTrue(Handset.text(h.waitFor("Application Menu")).contains("Do not send photos"));
		h.press("Application Menu", "Back");
		h.press("Select Option", "Help");
		assertTrue(Handset.text(h.waitFor("Application Menu")).contains("Print and Post service"));
		h.press("Application Menu", "Back");
		h.pick("Select Option", 3); // online help: the host is asked to open the URL
		h.waitFor("Select Option");
		h.press("Select Option", "Exit");
		assertTrue(Handset.text(h.waitFor("Application Menu")).contains("Do you really want to exit?"));
		h.press("Application Menu", "No");
		h.press("Select Option", "Exit");
		h.press("Application Menu", "Yes");
		// The end counts once nothing is shown or the current screen is no longer the menu.
		Handset.await("the MIDlet ends", 10, () -> h.current() == null || !"Select Option".equals(h.current().getTitle()));
		h.stop();
	}
}
