package com.bratatra.pixota;

import org.junit.Test;

/** Terms declined are asked again at the next start; accepted they lead on. */
public class TermsTest {
	@Test
	public void exitDeclinesAcceptLeadsToTheNotification() throws Exception {
		Handset h = new Handset();
		h.start();
		// Exit declines the terms, so no acceptance may be kept for the next start.
		h.press("Terms & Conditions", "Exit");
		h.start();
		h.press("Terms & Conditions", "Accept");
		h.press("Notification", "OK");
		h.waitFor("Registration");
		h.stop();
	}
}
