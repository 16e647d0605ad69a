package com.bratatra.pixota;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.*;

import org.junit.Test;

import host.Sms;

/** SMS self-registration, the billing SMS, the virtual contact check. */
public class RegistrationTest {
	@Test
	public void numberFormatWrongNumberRetryOwnNumberBillingAndVirtualContact() throws Exception {
		Handset h = new Handset();
		// The billing SMS later in this test goes to the number configured here.
		h.start("billing_reg_number: 447700900555");
		h.press("Terms & Conditions", "Accept");
		h.press("Notification", "OK");

		// the format check: at least 5 characters, no '+'
		for (String bad : new String[] { "4477", "+447700900123", "44770*0900" }) {
			h.enterNumber(bad);
			// The format alert has an empty title, which is why it is awaited by "".
			Displayable alert = h.waitFor("");
			assertTrue(Handset.text(alert).contains("Check your number format"));
			Keys.command(alert, Alert.DISMISS_COMMAND);
		}

		// a number that is not the phone's: the SMS leaves, nothing comes back
		h.enterNumber("447700900999");
		// The registration SMS goes to the typed number on port 5000 and carries that number as
		// its text.
		Handset.await("sms", 5, () -> h.sentSms().contains("sms://+447700900999:5000\t447700900999"));
		Handset.await("waiting form", 5, () -> ((Form) h.current()).get(0) instanceof Gauge);
		h.press("Registration", "Retry");

		h.enterNumber(Handset.NUMBER);
		h.waitFor("Select Option");
		// the billing SMS goes to the provider, which does not answer: Print and post waits
		Handset.await("billing sms", 5, () -> h.sentSms().contains("sms://+447700900555\t" + Handset.NUMBER));
		h.pick("Select Option", 0);
		Displayable wait = h.waitFor("Error");
		assertTrue(Handset.text(wait).contains("Please wait until you are registered by the service provider"));
		Keys.command(wait, Alert.DISMISS_COMMAND);
		// Only the provider's reply lets Print and post go on to the source list.
		Sms.billingReply("447700900555", ":5000", "ok");
		Keys.command(h.waitFor("Confirmation"), Alert.DISMISS_COMMAND);
		h.pick("Select Option", 0);
		h.waitFor("Select Source");
		h.press("Select Source", "Back");

		// registered: the next start goes to the menu; without the virtual contact it asks again
		h.start("billing_reg_number: 447700900555");
		h.waitFor("Select Option");
		// Deleting the contacts store removes the virtual contact, so the next start asks for
		// registration again.
		assertTrue(new File(h.phone, "contacts.db").delete());
		h.start("billing_reg_number: 447700900555");
		h.waitFor("Registration");
		h.stop();
	}

	@Test
	public void withoutRegistrationTheDefaultNumberIsRegisteredAtOnce() throws Exception {
		Handset h = new Handset();
		h.start("registration_required: false", "virtual_contact_required: false");
		h.press("Terms & Conditions", "Accept");
		h.press("Notification", "OK");
		h.waitFor("Select Option");
		h.stop();
	}

	@Test
	public void aFailedSmsShowsSendingProblem() throws Exception {
		Handset h = new Handset();
		// With SMS turned off the send fails, and that failure must lead to "Sending problem".
		System.setProperty("pixota.sms", "off");
		h.start();
		h.press("Terms & Conditions", "Accept");
		h.press("Notification", "OK");
		h.enterNumber(Handset.NUMBER);
		h.waitFor("Sending problem");
		System.setProperty("pixota.sms", "");
		h.stop();
	}
}
