/*
 * Builds the XML text that wraps an image for a photo album request. getHeader returns the opening
 * bytes, which end inside an open s:image element, and getXml returns the rest, which starts by
 * closing that element, so the image content goes between the two. The rest adds source,
 * originator, product and caption elements. A string passed to setXml replaces the built text.
 */
package com.bratatra.pixota.model;

public final class PhotoAlbumRequest implements PostcardContent {

	private byte[] imageData;
	public String originator = "";
	public String product = "photoalbum";
	public String source = "Example Java Client";
	private String caption = "";
	private String cachedXml = null;

	private String fileName;

	/**
	 * String.getBytes() encodes with the platform default charset, whatever the encoding declared
	 * in the text.
	 */
	public final byte[] getHeader() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><s:photoalbumForm xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://schemas.example/photoalbum.xsd\" xmlns:s=\"http://schemas.example/\">\n\t<s:image>"
				.getBytes();
	}

	public final String getXml() {
		// Only a value stored by setXml is returned here; built text is never stored back into
		// cachedXml, so each call without it builds the string again.
		if (cachedXml != null) {
			return cachedXml;
		}

		StringBuffer buffer = new StringBuffer(200);
		buffer.append("</s:image>");
		buffer
				.append(new StringBuffer().append("\t<s:source>")
						.append(source).append("</s:source>\n").toString());
		// An empty originator is written as the literal 0 rather than an empty element.
		if (!originator.equals("")) {
			buffer
					.append(new StringBuffer().append(
							"\t<s:originator>").append(originator)
							.append("</s:originator>\n").toString());
		} else {
			buffer
					.append("\t<s:originator>0</s:originator>\n");
		}
		buffer
				.append(new StringBuffer().append("\t<s:product>").append(
						product).append("</s:product>\n").toString());
		buffer
				.append(new StringBuffer().append("\t<s:caption>").append(
						caption).append("</s:caption>\n").toString());
		buffer.append("</s:photoalbumForm>");
		return buffer.toString();
	}

	public final byte[] getImage() {
		return imageData;
	}

	public final void setImage(byte[] imageData) {
		this.imageData = imageData;
	}

	/**
	 * Throws NullPointerException if setImage has not been called or was given null.
	 */
	public final int getImageSize() {
		return imageData.length;
	}

	public final int getMaxMessageLength() {
		return 51;
	}

	public final void setXml(String xml) {
		this.cachedXml = xml;

	}

	/**
	 * The file name is stored for getExtra only and never enters the XML.
	 */
	public final void setExtra(String fileName) {
		this.fileName = fileName;

	}

	public final String getExtra() {
		return fileName;
	}

}
