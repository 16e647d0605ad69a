/*
 * Runs three starts. With the permissions property set to ask, the permission screen shows a
 * general wording and then a manufacturer-specific one. With the property cleared, the start shows
 * the bundled terms.
 */
package com.bratatra.pixota;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Permission check, splash, the model loads its first-run configuration. */
public class StartTest {
	@Test
	public void withoutPermissionsShowsTheInstructionsElseTheTermsOfTheConfiguration() throws Exception {
		Handset h = new Handset();
		System.setProperty("pixota.permissions", "ask");
		h.start();
		Displayable d = h.waitFor("Permission required");
		assertTrue(Handset.text(d), Handset.text(d).contains("Phone access > Read user data"));
		MIDletBridge.getMIDletAccess().pauseApp(); // no model exists yet
		h.press("Permission required", "Exit");

		h.start("phone_manufacturer: sony");
		d = h.waitFor("Permission required");
		assertTrue(Handset.text(d), Handset.text(d).contains("Set the following permissions to 'Never ask'"));
		h.press("Permission required", "Exit");

		// The property is cleared before the last start so that the terms screen follows instead
		// of the permission screen.
		System.setProperty("pixota.permissions", "");
		h.start();
		assertTrue(Handset.text(h.waitFor("Terms & Conditions")).contains("Do not send photos"));
		h.stop();
	}
}
