/*
 * Writes two addresses through ContactAccessor, one to each list chosen by addContact's boolean,
 * and reads them back by name field by field. A contact added directly through the PIM API, with
 * an ADDR array that has no street element, must read back with an empty street. listContactNames
 * must sort case-insensitively and leave out the seeded contact that has no address.
 */
package com.bratatra.pixota.model;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Vector;

import javax.microedition.pim.*;

import org.junit.Test;

/** The address layout written to the phonebook and read back. */
public class ContactAccessorTest {
	/**
	 * Builds an Address with all six fields, in the order the form uses.
	 */
	static Address address(String name, String house, String street, String postcode, String city, String country) {
		Address a = new Address();
		a.setName(name);
		a.setHouseName(house);
		a.setStreet(street);
		a.setPostalCode(postcode);
		a.setCity(city);
		a.setCountry(country);
		return a;
	}

	@Test
	public void writesAndReadsBackAddressesInBothLists() throws Exception {
		// A fresh folder for each run, set through pixota.phone, keeps contacts from earlier runs
		// out of the phonebook.
		File phone = new File("target/contacts-" + System.nanoTime());
		System.setProperty("pixota.phone", phone.getPath());
		ContactAccessor contacts = new ContactAccessor();
		contacts.addContact(address("Zoe Quinn", "5", "Oak Road", "OX1 2AB", "Oxford", "UK"), false);
		// An empty postcode and country are accepted on write.
		contacts.addContact(address("anna Bell", "9a", "Long Lane West", "", "York", ""), true);

		Address read = contacts.getContactInfo("Zoe Quinn");
		assertEquals("Zoe Quinn", read.getName());
		assertEquals("5", read.getHouseName());
		assertEquals("Oak Road", read.getStreet());
		assertEquals("OX1 2AB", read.getPostalCode());
		assertEquals("Oxford", read.getCity());
		assertEquals("UK", read.getCountry());
		read = contacts.getContactInfo("anna Bell"); // from the SIM list
		assertEquals("9a", read.getHouseName());
		assertEquals("Long Lane West", read.getStreet());
		assertEquals("York", read.getCity());
		// An unknown name gives an address whose name is empty, not a null result.
		assertEquals("", contacts.getContactInfo("Nobody").getName());

		// a stored address without a street element
		Contact noStreet = ((ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE)).createContact();
		noStreet.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, "Eve Lane");
		// The ADDR slots follow the PIM layout: street at index 2 is null, while city at 3,
		// postcode at 5 and country at 6 are set.
		noStreet.addStringArray(Contact.ADDR, Contact.ATTR_HOME, new String[] { null, null, null, "Leeds", null, "LS1 1AA", "UK" });
		noStreet.commit();
		read = contacts.getContactInfo("Eve Lane");
		assertEquals("Leeds", read.getCity());
		assertEquals("", read.getStreet());

		// names with an address, case-insensitively sorted; the seeded one without is left out
		Vector names = contacts.listContactNames();
		assertTrue(names.toString(), names.indexOf("anna Bell") < names.indexOf("Bob Marsh")
				&& names.indexOf("Bob Marsh") < names.indexOf("Zoe Quinn") && names.contains("Dave Field"));
		assertFalse(names.contains("Carol Nobody"));
	}
}
