/*
 * Holds a postcard order's text fields and raw image bytes and turns them into XML for the server.
 * getHeader ends by opening the s:image element and getXml begins by closing it, so the two
 * outputs wrap whatever is sent between them, such as the image. Every field passes through
 * escapeXml before insertion, and a non-null cachedXml set via setXml is returned in place of the
 * generated body.
 */
package com.bratatra.pixota.model;

/**
 * Default implementation of the <code>PostcardContent</code> interface.
 *
 */
public final class Postcard implements PostcardContent {

	/** The postcard originator (if applicable). */
	public String originator = "";

	/** The currently hard-coded product. */
	public String product = "postcard";

	/** The source component that sends to the server. */
	public String source = "BrataTra Java Client";

	/** The caption to the card. */
	public String caption = "";

	/** The message to the postcard. */
	public String message = "";

	/** The sender of the card. */
	public String sender = "";

	/** The address part. */
	public Address address;

	/** The theme to use. */
	public String theme = "";

	/** The cached XML; replaces the generated XML when set. */
	public String cachedXml;
	/**
	 * Only stored and returned by setExtra and getExtra; getXml leaves it out.
	 */
	private String extra;

	public byte[] image;

	public Postcard() {
		address = new Address();
	}

	/**
	 * 
	 * @see com.bratatra.pixota.model.PostcardContent#getMaxMessageLength()
	 */
	public int getMaxMessageLength() {
		// A fixed value; nothing in this class shortens message to fit it.
		return 50;
	}

	public byte[] getHeader() {
		StringBuffer sb = new StringBuffer();
		sb
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><s:postcardForm xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://or.bratatra.co.uk/postcardalbum.xsd\" xmlns:s=\"http://or.bratatra.co.uk/\">\n\t<s:image>");
		return sb.toString().getBytes();
	}

	/**
	 * 
	 * @see com.bratatra.pixota.model.PostcardContent#getXml()
	 */
	public String getXml() {
		if (cachedXml != null) {
			return cachedXml;
		}
		StringBuffer sb = new StringBuffer(200);
		sb.append("</s:image>");
		sb.append("\t<s:source>" + escapeXml(source) + "</s:source>\n");
		// An empty originator is sent as the literal 0 instead of an empty element.
		if (!originator.equals("")) {
			sb.append("\t<s:originator>" + escapeXml(originator) + "</s:originator>\n");
		} else {
			sb.append("\t<s:originator>0</s:originator>\n");
		}
		sb.append("\t<s:product>" + escapeXml(product) + "</s:product>\n");
		sb.append("\t<s:message>" + escapeXml(message) + "</s:message>\n");
		sb.append("\t<s:house>" + escapeXml(address.getHouseName()) + "</s:house>\n");
		sb.append("\t<s:street>" + escapeXml(address.getStreet()) + "</s:street>\n");
		sb.append("\t<s:city>" + escapeXml(address.getCity()) + "</s:city>\n");
		sb.append("\t<s:postcode>" + escapeXml(address.getPostalCode()) + "</s:postcode>\n");
		sb.append("\t<s:country>" + escapeXml(address.getCountry()) + "</s:country>\n");
		sb.append("\t<s:caption>" + escapeXml(caption) + "</s:caption>\n");
		sb.append("\t<s:from>" + escapeXml(sender) + "</s:from>\n");
		sb.append("\t<s:recipient>" + escapeXml(address.getName())
				+ "</s:recipient>\n");
		sb.append("\t<s:theme>" + escapeXml(theme) + "</s:theme>\n");
		sb.append("</s:postcardForm>");
		// Each uncached call also prints the full XML to standard output.
		System.out.println("XML content:\n" + sb.toString());
		return sb.toString();
	}

	/**
	 * Replaces the five XML special characters with entities, so Tom & "Jo" becomes Tom &amp;
	 * &quot;Jo&quot;. String.valueOf turns a null value into the text "null".
	 */
	private static String escapeXml(Object value) {
		String s = String.valueOf(value);
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Substitutes the current cached xml with the given same.
	 */
	public void setXml(String xml) {
		cachedXml = xml;
	}

	public String getExtra() {
		return this.extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] data) {
		image = data;
	}

	/**
	 * Needs an image to have been set; with image null this throws NullPointerException.
	 */
	public int getImageSize() {
		return image.length;
	}
}
