/*
 * Checks that an update text waiting at start is handled before the first screen. The test
 * rewrites the bundled configuration with a newer timestamp and new terms, puts it in the server
 * folder, and sends the update text while the application is stopped. The next start must show the
 * pushed terms and must leave no waiting-message file for port 6000.
 */
package com.bratatra.pixota;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import host.Sms;

/** A text waiting on port 6000 at start runs the update behind the loading screen. */
public class PushTest {
	@Test
	public void pushStartUpdatesBeforeTheStartScreen() throws Exception {
		Handset h = new Handset();
		h.start();
		h.register();
		String config = new String(Files.readAllBytes(new File("src/main/resources/config.xml").toPath()), "UTF-8");
		config = config.replace("2026-08-01 00:00:00.0", "2026-12-24 00:00:00.0")
				.replace("Do not send photos you have no right to share.", "Pushed terms.");
		Files.write(new File(h.serverDir, "config.xml").toPath(), config.getBytes("UTF-8"));
		Sms.main(new String[] { "update" });

		h.start();
		assertTrue(Handset.text(h.waitFor("Terms & Conditions")).contains("Pushed terms."));
		assertFalse(new File(h.phone, "sms-waiting-6000.txt").exists());
		h.press("Terms & Conditions", "Accept");
		h.press("Notification", "OK");
		h.waitFor("Select Option");
	}
}
