/*
 * Holds product and theme records as String arrays, products keyed by element 2 and themes by
 * element 1. They are filled by parsing a client configuration XML with kXML, by loading
 * record-store enumerations, or by merging another parsed instance into this one. parse also
 * collects modified records, deprecated entries, a reset flag, timestamp, version and terms, which
 * merge then applies to the target instance. serializeProducts and serializeThemes write each
 * record as writeUTF strings in field order, and loadProducts and loadThemes read them back in the
 * same order, so the 11 and 6 field counts must match on both sides.
 */
package com.bratatra.pixota.model;

import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ProductConfiguration {

	// Parse variables
	private boolean reset;
	private String version;
	private String timestamp;
	/**
	 * Set only by merge, never by parse, so a freshly parsed instance reports false even when it
	 * read terms.
	 */
	private boolean hasTerms = false;
	private String terms;

	// Variables of theme + products
	private Hashtable products;
	/**
	 * Maps theme[1] to the six-field theme array; products maps product[2] to an eleven-field
	 * array.
	 */
	private Hashtable themes;
	/**
	 * Records from s:modified_product and s:modified_theme elements kept apart from the main
	 * tables; merge folds them into another instance's products and themes.
	 */
	private Hashtable modifiedProducts;
	private Hashtable modifiedThemes;
	private Vector deprecatedProducts;
	/**
	 * Theme keys from s:deprecated_theme elements; merge trims each one before removing it from
	 * the target's themes.
	 */
	private Vector themesToRemove;

	private Logger log;


	public ProductConfiguration() {
		log = Logger.getLogger("ClientConfiguration");
		log.setLevel(LogConfig.defaultLevel);

		products = new Hashtable(1);
		themes = new Hashtable(3);
		modifiedProducts = new Hashtable(3);
		modifiedThemes = new Hashtable(3);
		deprecatedProducts = new Vector(3);
		themesToRemove = new Vector(3);
	}

	/**
	 * Parses the stream at once; parser and I/O exceptions propagate and no instance is returned.
	 */
	public ProductConfiguration(InputStream input) throws IOException,
			XmlPullParserException {
		this();
		parse(input);
	}

	public final Hashtable getProducts() {
		return products;
	}

	public final Hashtable getThemes() {
		return themes;
	}

	public final String getTimestamp() {
		return timestamp;
	}

	public final String getTerms() {
		return terms;
	}

	public final String getVersion() {
		return version;
	}

	public final boolean hasTerms() {
		return hasTerms;
	}

	public final void merge(ProductConfiguration other) {
		// When the other instance has no terms, hasTerms becomes false but the old terms value is
		// kept.
		String tmpTerms = other.getTerms();
		if (tmpTerms != null) {
			hasTerms = true;
			terms = tmpTerms;
		} else {
			hasTerms = false;
		}

		// Overwritten unconditionally, so a null timestamp in the other instance clears this one.
		timestamp = other.getTimestamp();

		// A reset empties themes and the pending tables but keeps products. A configuration that
		// starts with s:reset has empty tables itself, so after this the target has no themes and
		// its old products.
		if (other.reset) {
			themes = new Hashtable(3);
			modifiedProducts = new Hashtable(3);
			modifiedThemes = new Hashtable(3);
			deprecatedProducts = new Vector(3);
			themesToRemove = new Vector(3);
		}

		// add products
		Hashtable mergeTable = other.getProducts();
		// Same-key records from the other instance replace existing ones.
		Enumeration pEnum = mergeTable.elements();
		while (pEnum.hasMoreElements()) {
			String[] product = (String[]) pEnum.nextElement();
			products.put(product[2], product);
		}

		// add themes
		mergeTable = other.getThemes();
		Enumeration tEnum = mergeTable.elements();
		while (tEnum.hasMoreElements()) {
			String[] theme = (String[]) tEnum.nextElement();
			themes.put(theme[1], theme);
		}

		// add modified products
		mergeTable = other.modifiedProducts;
		// Modified records are applied after the plain ones, so for a key present in both, the
		// modified record is what remains.
		pEnum = mergeTable.elements();
		while (pEnum.hasMoreElements()) {
			String[] product = (String[]) pEnum.nextElement();
			products.put(product[2], product);
		}

		// add modified themes
		mergeTable = other.modifiedThemes;
		tEnum = mergeTable.elements();
		while (tEnum.hasMoreElements()) {
			String[] theme = (String[]) tEnum.nextElement();
			themes.put(theme[1], theme);
		}

		// Removals run last, so a theme listed for removal is dropped even if it was added earlier
		// in this same merge.
		int remove = other.themesToRemove.size();
		for (int i = 0; i < remove; i++) {
			log.debug(new StringBuffer().append(
					"mergeConfiguration(), remove theme -> ").append(
					other.themesToRemove.elementAt(i)).toString());
			themes.remove(((String) other.themesToRemove.elementAt(i)).trim());
		}
	}

	/**
	 * Returns one byte array per product, each holding fields 0 to 10 as writeUTF strings, in
	 * Hashtable enumeration order rather than insertion order.
	 */
	public final byte[][] serializeProducts() throws IOException {
		ByteArrayOutputStream bOut = null;
		DataOutputStream dOut = null;

		// The enumeration yields exactly size() elements, so every slot of the array is filled
		// once.
		byte[][] data = new byte[products.size()][];
		Enumeration elements = products.elements();

		for (int i = 0; elements.hasMoreElements(); i++) {
			// Fresh streams for every record keep each byte array to a single record.
			bOut = new ByteArrayOutputStream();
			dOut = new DataOutputStream(bOut);
			String[] product = (String[]) elements.nextElement();
			dOut.writeUTF(product[0]);
			dOut.writeUTF(product[1]);
			dOut.writeUTF(product[2]);
			dOut.writeUTF(product[3]);
			dOut.writeUTF(product[4]);
			dOut.writeUTF(product[5]);
			dOut.writeUTF(product[6]);
			dOut.writeUTF(product[7]);
			dOut.writeUTF(product[8]);
			dOut.writeUTF(product[9]);
			dOut.writeUTF(product[10]);
			data[i] = bOut.toByteArray();
		}

		return data;
	}

	/**
	 * Same layout as serializeProducts with six fields per theme.
	 */
	public final byte[][] serializeThemes() throws IOException {
		ByteArrayOutputStream bOut = null;
		DataOutputStream dOut = null;

		byte[][] data = new byte[themes.size()][];
		Enumeration elements = themes.elements();

		for (int i = 0; elements.hasMoreElements(); i++) {
			bOut = new ByteArrayOutputStream();
			dOut = new DataOutputStream(bOut);
			String[] theme = (String[]) elements.nextElement();
			dOut.writeUTF(theme[0]);
			dOut.writeUTF(theme[1]);
			dOut.writeUTF(theme[2]);
			dOut.writeUTF(theme[3]);
			dOut.writeUTF(theme[4]);
			dOut.writeUTF(theme[5]);
			data[i] = bOut.toByteArray();
		}

		return data;
	}

	/**
	 * Each record must hold eleven UTF strings; a shorter record makes readUTF throw EOFException.
	 * A loaded product replaces any existing one with the same element 2.
	 */
	public final void loadProducts(RecordEnumeration e) throws IOException,
			RecordStoreException {
		while (e.hasNextElement()) {
			byte[] record = e.nextRecord();
			ByteArrayInputStream bIn = new ByteArrayInputStream(record);
			DataInputStream dIn = new DataInputStream(bIn);
			String[] product = new String[11];
			product[0] = dIn.readUTF();
			product[1] = dIn.readUTF();
			product[2] = dIn.readUTF();
			product[3] = dIn.readUTF();
			product[4] = dIn.readUTF();
			product[5] = dIn.readUTF();
			product[6] = dIn.readUTF();
			product[7] = dIn.readUTF();
			product[8] = dIn.readUTF();
			product[9] = dIn.readUTF();
			product[10] = dIn.readUTF();
			products.put(product[2], product);
		}
	}

	/**
	 * Records must hold six UTF strings in the order serializeThemes writes them; a loaded theme
	 * replaces any with the same element 1.
	 */
	public final void loadThemes(RecordEnumeration e) throws IOException,
			RecordStoreException {
		while (e.hasNextElement()) {
			byte[] record = e.nextRecord();
			ByteArrayInputStream bIn = new ByteArrayInputStream(record);
			DataInputStream dIn = new DataInputStream(bIn);
			String[] theme = new String[6];
			theme[0] = dIn.readUTF();
			theme[1] = dIn.readUTF();
			theme[2] = dIn.readUTF();
			theme[3] = dIn.readUTF();
			theme[4] = dIn.readUTF();
			theme[5] = dIn.readUTF();
			themes.put(theme[1], theme);
		}
	}

	public final void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public final void setTerms(String terms) {
		this.terms = terms;
	}

	public final void setVersion(String version) {
		this.version = version;
	}

	private void parse(InputStream input) throws IOException, XmlPullParserException {
		KXmlParser parser = new KXmlParser();
		// A null encoding lets the parser detect the encoding from the stream or its XML
		// declaration.
		parser.setInput(input, null);
		// The first two nextTag calls step past the root element to the first child, whose name
		// decides reset or normal parsing.
		parser.nextTag();
		parser.nextTag();

		// A leading reset ends parsing at once, leaving every table empty and version, timestamp
		// and terms null.
		if (parser.getName().equals("s:reset")) {
			reset = true;
			log.debug("parseConfiguration(), reset all!");
			return;
		}
		reset = false;

		log.debug(new StringBuffer().append(
				"parseConfiguration(), start tag name=").append(
				parser.getName()).toString());
		// Parsing all products; the eleven fields are read in order
		while ((parser.getEventType() == XmlPullParser.START_TAG) && parser.getName().equals("s:product")) {
			String[] product = new String[11];

			parser.nextTag();
			product[0] = parser.nextText();

			parser.nextTag();
			product[1] = parser.nextText();

			parser.nextTag();
			product[2] = parser.nextText();

			parser.nextTag();
			product[3] = parser.nextText();

			parser.nextTag();
			product[4] = parser.nextText();

			parser.nextTag();
			product[5] = parser.nextText();

			parser.nextTag();
			product[6] = parser.nextText();

			parser.nextTag();
			product[7] = parser.nextText();

			parser.nextTag();
			product[8] = parser.nextText();

			parser.nextTag();
			product[9] = parser.nextText();

			parser.nextTag();
			product[10] = parser.nextText();

			// After the eleventh field, the two nextTag calls below move past the closing tag to
			// the next sibling.

			log.debug(new StringBuffer().append(
					"parseConfiguration(), product=").append(product[2])
					.toString());

			products.put(product[2], product);

			// For example, after field eleven the parser sits on that field's end tag; the first
			// call reaches </s:product> and the second the next <s:product>, a <s:theme>, or
			// whatever follows.
			parser.nextTag();
			parser.nextTag();
		}

		log.debug("PRODUCT PARSING COMPLETE!");

		// Parsing all themes; the six fields are read in order
		while ((parser.getEventType() == XmlPullParser.START_TAG) && parser.getName().equals("s:theme")) {
			String[] theme = new String[6];

			parser.nextTag();
			theme[0] = parser.nextText();

			parser.nextTag();
			theme[1] = parser.nextText();

			parser.nextTag();
			theme[2] = parser.nextText();

			parser.nextTag();
			theme[3] = parser.nextText();

			parser.nextTag();
			theme[4] = parser.nextText();

			parser.nextTag();
			theme[5] = parser.nextText();

			log.debug(new StringBuffer().append(
					"parseConfiguration(), theme=").append(theme[1])
					.toString());

			themes.put(theme[1], theme);

			parser.nextTag();
			parser.nextTag();
		}

		log.debug("THEME PARSING COMPLETE!");

		// Parsing all modified products
		while ((parser.getEventType() == XmlPullParser.START_TAG)
				&& parser.getName().equals("s:modified_product")) {
			String[] product = new String[11];

			parser.nextTag();
			product[0] = parser.nextText();

			parser.nextTag();
			product[1] = parser.nextText();

			parser.nextTag();
			product[2] = parser.nextText();

			parser.nextTag();
			product[3] = parser.nextText();

			parser.nextTag();
			product[4] = parser.nextText();

			parser.nextTag();
			product[5] = parser.nextText();

			parser.nextTag();
			product[6] = parser.nextText();

			parser.nextTag();
			product[7] = parser.nextText();

			parser.nextTag();
			product[8] = parser.nextText();

			parser.nextTag();
			product[9] = parser.nextText();

			parser.nextTag();
			product[10] = parser.nextText();

			log.debug(new StringBuffer().append(
					"parseConfiguration(), product=").append(product[2])
					.toString());

			// Modified products stay out of products here; only merge applies them to another
			// instance.
			modifiedProducts.put(product[2], product);
			parser.nextTag();
			parser.nextTag();
		}

		log.debug("PRODUCT MODIFIED PARSING COMPLETE!");

		// Parsing all modified themes
		while ((parser.getEventType() == XmlPullParser.START_TAG)
				&& parser.getName().equals("s:modified_theme")) {
			String[] theme = new String[6];

			parser.nextTag();
			theme[0] = parser.nextText();

			parser.nextTag();
			theme[1] = parser.nextText();

			parser.nextTag();
			theme[2] = parser.nextText();

			parser.nextTag();
			theme[3] = parser.nextText();

			parser.nextTag();
			theme[4] = parser.nextText();

			parser.nextTag();
			theme[5] = parser.nextText();

			log.debug(new StringBuffer().append(
					"parseConfiguration(), theme=").append(theme[1])
					.toString());
			modifiedThemes.put(theme[1], theme);
			parser.nextTag();
			parser.nextTag();
		}

		// A closing s:client tag ends the document, so each later optional section is
		// checked for it first.
		if ((parser.getEventType() == XmlPullParser.END_TAG) && parser.getName().equals("s:client")) {
			return;
		}
		log.debug("THEME MODIFIED PARSING COMPLETE!");

		// Parsing all deprecated products
		while ((parser.getEventType() == XmlPullParser.START_TAG)
				&& parser.getName().equals("s:deprecated_product")) {
			// These elements hold only text, so one nextTag after nextText reaches the next
			// sibling, unlike the two calls needed after a record element.
			deprecatedProducts.addElement(parser.nextText());
			parser.nextTag();
		}

		if ((parser.getEventType() == XmlPullParser.END_TAG) && parser.getName().equals("s:client")) {
			return;
		}
		log.debug("PRODUCT DEPRECIATED PARSING COMPLETE!");

		// get all deprecated themes
		while ((parser.getEventType() == XmlPullParser.START_TAG)
				&& parser.getName().equals("s:deprecated_theme")) {
			String themeToRemove = parser.nextText();
			log.debug(new StringBuffer().append(
					"parseConfiguration(), themeID to remove=").append(
					themeToRemove).toString());
			themesToRemove.addElement(themeToRemove);
			parser.nextTag();
		}

		log.debug(new StringBuffer().append(
				"THEME DEPRECIATED PARSING COMPLETE! _themesToBeRemoved=")
				.append(
						themesToRemove).toString());

		if ((parser.getEventType() == XmlPullParser.END_TAG) && parser.getName().equals("s:client")) {
			return;
		}

		// Each optional element is matched by name and consumed only if present, so their order in
		// the document must be timestamp, update frequency, update time, version, terms.
		if (parser.getName().equals("s:timestamp")) {
			timestamp = parser.nextText();
			parser.nextTag();
		}

		log.debug(new StringBuffer().append(
				"parseConfiguration(), _timestamp=").append(timestamp)
				.toString());

		if ((parser.getEventType() == XmlPullParser.END_TAG) && parser.getName().equals("s:client")) {
			return;
		}

		// update frequency and time are read but not used
		if (parser.getName().equals("s:update_frequency")) {
			parser.nextText();
			parser.nextTag();
		}

		if (parser.getName().equals("s:update_time")) {
			parser.nextText();
			parser.nextTag();
		}

		if ((parser.getEventType() == XmlPullParser.END_TAG) && parser.getName().equals("s:client")) {
			return;
		}

		if (parser.getName().equals("s:version")) {
			version = parser.nextText();
			parser.nextTag();
		}

		log.debug(
				new StringBuffer().append("parseConfiguration(), _version=")
				.append(version).toString());

		// Terms are read here but hasTerms is left unchanged.
		if (parser.getName().equals("s:tandc")) {
			terms = parser.nextText();
			parser.nextTag();
		}

		if ((parser.getEventType() == XmlPullParser.END_TAG) && parser.getName().equals("s:client")) {
			return;
		}

		// A trailing reset discards every record parsed so far, products included, while keeping
		// timestamp, version and terms.
		if (parser.getName().equals("s:reset")) {
			reset = true;
			// reset hashtables
			products = new Hashtable(1);
			themes = new Hashtable(3);
			modifiedProducts = new Hashtable(3);
			modifiedThemes = new Hashtable(3);
			deprecatedProducts = new Vector(3);
			themesToRemove = new Vector(3);
		}

		log.debug(new StringBuffer().append("_products.size()=").append(
				products.size()).toString());
		log.debug(new StringBuffer().append("_products=").append(
				products).toString());
		log.debug(new StringBuffer().append("_themes.size()=").append(
				themes.size()).toString());
		log.debug(new StringBuffer().append("_themes=").append(
				themes).toString());
		log.debug(new StringBuffer().append("_terms=").append(terms).toString());
	}
}
