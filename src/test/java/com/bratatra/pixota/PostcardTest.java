/*
 * Drives one handset through the postcard flow from start to finish and checks what reaches the
 * server. The test picks a picture, a theme and a message, then keys an address that is checked
 * one field at a time and saved. It confirms the price, reads the uploaded XML document and
 * compares the uploaded image byte for byte with the source picture. The same session then checks
 * a preview whose loading was skipped, the phonebook listing with the saved contact, and a send
 * cancelled from the status screen followed by a second send. UpdateTest also calls the static
 * pickPicture helper.
 */
package com.bratatra.pixota;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.*;

import org.junit.Test;

/** Print and post, a new address saved to the phonebook, then a phonebook address. */
public class PostcardTest {
	/**
	 * One session carries every step, and later steps depend on earlier ones: the phonebook check
	 * near the end needs the address saved by the Yes on the Address screen.
	 */
	@Test
	public void sendsAPostcardWithThemeMessageAndAddress() throws Exception {
		Handset h = new Handset();
		h.start();
		h.register();
		h.pick("Select Option", 0);
		pickPicture(h, "mountain.jpg");
		h.press("Show Picture", "Themes");
		List themes = (List) h.waitFor("Select Theme");
		// The theme list begins with the no-theme entry and ends with the orange one. The green
		// entry is found by its label, not by a fixed index.
		assertEquals("No Theme", themes.getString(0));
		assertEquals("Orange", themes.getString(themes.size() - 1));
		int green = 0;
		while (!themes.getString(green).equals("Green frame")) green++;
		h.pick("Select Theme", green);
		h.press("Show Picture", "OK");
		// The Message form's first three items are text fields. The ampersand in the second one is
		// checked later in the XML, where it must arrive escaped.
		Form message = (Form) h.waitFor("Message");
		((TextField) message.get(0)).setString("Hills");
		((TextField) message.get(1)).setString("Greetings & more");
		((TextField) message.get(2)).setString("Sam");
		h.press("Message", "OK");
		// Index 1 of Address Source leads to manual entry, as the Input Address form that follows
		// shows.
		h.pick("Address Source", 1);

		// required fields, one alert at a time
		Form address = (Form) h.waitFor("Input Address");
		((TextField) address.get(0)).setString("Jane Doe");
		h.press("Input Address", "OK");
		// With only the name filled in, the house name or number is the first missing field the
		// form reports.
		Displayable alert = h.waitFor("Error");
		assertEquals("Input for house name/Number required!", ((Alert) alert).getString());
		Keys.command(alert, Alert.DISMISS_COMMAND);
		// The six values follow the form order: name, house, street, postcode, city, country. The
		// indices read back later match it: 1 house, 2 street, 4 city.
		String[] fields = { "Jane Doe", "5", "Oak Road", "OX1 2AB", "Oxford", "UK" };
		for (int i = 0; i < fields.length; i++) ((TextField) address.get(i)).setString(fields[i]);
		h.press("Input Address", "OK");
		// Yes on the Address screen saves the typed address to the phonebook, which the Address
		// Source 0 listing below relies on.
		h.press("Address", "Yes");
		assertTrue(Handset.text(h.waitFor("Confirm Send")).contains("cost you \u00A31.50"));
		h.press("Confirm Send", "Send!");

		// A single finished send leaves exactly one document in the server folder.
		Handset.await("the document", 20, () -> h.documents().length == 1);
		String xml = new String(Files.readAllBytes(h.documents()[0].toPath()), "UTF-8");
		// The theme element holds the green theme's id 3, not its list position. The ampersand in
		// the message must be escaped as &amp;, and the originator must be the handset's number.
		assertTrue(xml, xml.contains("<s:recipient>Jane Doe</s:recipient>") && xml.contains("<s:theme>3</s:theme>")
				&& xml.contains("<s:message>Greetings &amp; more</s:message>") && xml.contains("<s:postcode>OX1 2AB</s:postcode>")
				&& xml.contains("<s:originator>" + Handset.NUMBER + "</s:originator>"));
		// The image lies next to the document under the same name, with .jpg in place of .xml.
		File image = new File(h.documents()[0].getPath().replace(".xml", ".jpg"));
		assertArrayEquals(Files.readAllBytes(h.file("card/Images/mountain.jpg").toPath()), Files.readAllBytes(image.toPath()));

		// the confirmation animation, then back to the source list
		Handset.await("confirmation", 90, () -> h.current() instanceof Canvas && "Confirmation".equals(h.current().getTitle()));
		// OK appears only after the animation, so the test waits for that command before pressing
		// it.
		Handset.await("OK after the animation", 10, () -> h.current().getTitle().equals("Confirmation") && Keys.has(h.current(), "OK"));
		Keys.press(h.current(), "OK");

		// a skipped preview, Back: the next picture's preview is loaded and painted
		pickPicture(h, "mountain.jpg");
		// This screen object is kept so its fields can be read again after Back and after a second
		// picture is opened.
		Displayable preview = h.current();
		// The private skipLoading method is called by reflection to put the preview into its
		// skipped state.
		java.lang.reflect.Method skip = preview.getClass().getDeclaredMethod("skipLoading"); // Skip Preview's work
		skip.setAccessible(true);
		skip.invoke(preview);
		h.press("Show Picture", "Back");
		h.open(h.browser(null), "garden.jpg");
		h.waitFor("Show Picture");
		// Opening another picture must clear the skipped flag and set painting on the same preview
		// object.
		assertFalse((Boolean) Handset.get(preview, "loadingSkipped"));
		assertTrue((Boolean) Handset.get(preview, "painting"));

		// the saved contact is in the phonebook; contacts without an address are not
		h.press("Show Picture", "OK");
		h.press("Message", "OK");
		// Index 0 of Address Source lists the addresses found in the phonebook.
		h.pick("Address Source", 0);
		List contacts = (List) h.waitFor("Addresses Found");
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < contacts.size(); i++) names.add(contacts.getString(i));
		// The address saved earlier appears beside the seeded contacts, while the seeded contact
		// without an address is left out.
		assertTrue(names.toString(), names.contains("Jane Doe") && names.contains("Alice Walker") && names.contains("Dave Field"));
		assertFalse(names.contains("Carol Nobody"));
		// The entry is picked by its position in the listed names, so the test does not depend on
		// the list order.
		h.pick("Addresses Found", names.indexOf("Alice Walker"));
		address = (Form) h.waitFor("Input Address");
		// The form comes back filled from the picked contact: item 1 house, item 2 street, item 4
		// city.
		assertEquals("12", ((TextField) address.get(1)).getString());
		assertEquals("High Street", ((TextField) address.get(2)).getString());
		assertEquals("London", ((TextField) address.get(4)).getString());
		h.press("Input Address", "OK");

		// Cancel while sending stops the upload and leaves the queue usable
		h.press("Confirm Send", "Send!");
		// Cancel on the Status screen stops the first send. The second Send! must still finish,
		// which makes two documents on the server.
		h.press("Status", "Cancel");
		h.press("Confirm Send", "Send!");
		Handset.await("the second document", 20, () -> h.documents().length == 2);
		h.stop();
	}

	/**
	 * Chooses source 0 and opens the named picture in the file browser, stepping into the memory
	 * card folder first when the browser does not list the name at its current place. It returns
	 * once Show Picture is on screen.
	 */
	static void pickPicture(Handset h, String name) throws Exception {
		h.pick("Select Source", 0);
		Canvas card = h.browser(null);
		if (!Handset.names(card).contains(name)) { // the browser starts where it was left
			h.open(card, "Memory Card/");
			card = h.browser(card);
		}
		h.open(card, name);
		h.waitFor("Show Picture");
	}
}
