/*
 * Puts a newer configuration on the server, uploads one image, and waits for the update that
 * follows to clear the terms confirmation. The edited configuration raises the price, replaces the
 * red theme entry with a gold one, changes the terms and deprecates theme 3. After a restart the
 * new terms are accepted. The theme list must then hold the gold frame and no green one, and the
 * postcard confirmation must show the new price.
 */
package com.bratatra.pixota;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.*;

import org.junit.Test;

/** After an upload the update check; a newer configuration replaces products and themes. */
public class UpdateTest {
	@Test
	public void newerConfigurationAfterAnUploadBringsThemesPriceAndTermsToAccept() throws Exception {
		Handset h = new Handset();
		h.start();
		h.register();
		String config = new String(Files.readAllBytes(new File("src/main/resources/config.xml").toPath()), "UTF-8");
		// Each replace targets text in the bundled file. A target that is not found leaves that
		// part unchanged, and the later assertions then fail.
		config = config.replace("2026-08-01 00:00:00.0", "2026-12-01 00:00:00.0").replace("<s:price>1.50", "<s:price>2.25")
				.replace("<s:name>red</s:name><s:id>5</s:id><s:label>Red frame", "<s:name>gold</s:name><s:id>6</s:id><s:label>Gold frame")
				.replace("Do not send photos you have no right to share.", "New terms of December.")
				.replace("<s:timestamp>", "<s:deprecated_theme>3</s:deprecated_theme><s:timestamp>");
		Files.write(new File(h.serverDir, "config.xml").toPath(), config.getBytes("UTF-8"));

		Canvas phone = h.browse(1, "Phone memory/");
		h.open(phone, "sunset.jpg");
		Handset.await("marked", 5, () -> h.status("phone/Images/sunset.jpg") == 21);
		Keys.press(phone, "Upload");
		// isTermsConfirmed turning false is the sign that the update after the upload has been
		// applied.
		Handset.await("the update after the upload", 90, () -> !(Boolean) Handset.call(h.model(), "isTermsConfirmed"));
		Handset.await("the browser again", 10, () -> h.current() == phone);
		Keys.press(phone, "Back");

		h.press("Terms & Conditions", "Exit"); // asked again at once; the new text at the next start
		h.start();
		assertTrue(Handset.text(h.waitFor("Terms & Conditions")).contains("New terms of December."));
		h.press("Terms & Conditions", "Accept");
		h.press("Notification", "OK");
		h.pick("Select Option", 0);
		PostcardTest.pickPicture(h, "garden.jpg");
		h.press("Show Picture", "Themes");
		List themes = (List) h.waitFor("Select Theme");
		String names = "";
		for (int i = 0; i < themes.size(); i++) names += themes.getString(i) + ";";
		assertEquals(names, 5, themes.size()); // No Theme, Gold, Red, Blue, Orange: Green deprecated
		assertTrue(names, names.contains("Gold frame;") && names.contains("Red frame;") && !names.contains("Green"));
		h.pick("Select Theme", 0);
		h.press("Show Picture", "OK");
		h.press("Message", "OK");
		h.pick("Address Source", 1);
		Form address = (Form) h.waitFor("Input Address");
		String[] fields = { "Jane Doe", "5", "Oak Road", "OX1 2AB", "Oxford", "UK" };
		for (int i = 0; i < fields.length; i++) ((TextField) address.get(i)).setString(fields[i]);
		h.press("Input Address", "OK");
		h.press("Address", "No");
		// The price comes from the merged configuration, not from the bundled one.
		assertTrue(Handset.text(h.waitFor("Confirm Send")).contains("cost you \u00A32.25"));
	}
}
