/*
 * Parses configuration XML into products, themes, timestamp, version and terms, and merges an
 * update into a current configuration. The helpers build documents with a placeholder namespace
 * and positional a elements. A product's price is element 4 and a theme's label is element 2, read
 * back by index from the String[] values. The tests cover the bundled file, several entries of
 * each kind, modified and deprecated entries, when merged terms count as new, and the reset
 * element.
 */
package com.bratatra.pixota.model;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

import org.junit.Test;

/** The configuration format: parse, and merge of an update into the current configuration. */
public class ProductConfigurationTest {
	/**
	 * Eleven a elements: index 2 is the key the products map uses and index 4 is the price. The
	 * rest are filler.
	 */
	static String product(String tag, String id, String price) {
		return "<s:" + tag + "><a>n</a><a>d</a><a>" + id + "</a><a>c</a><a>" + price
				+ "</a><a>5</a><a>6</a><a>7</a><a>8</a><a>9</a><a>10</a></s:" + tag + ">";
	}

	/**
	 * Index 1 is the key the themes map uses and index 2 is the label.
	 */
	static String theme(String tag, String id, String label) {
		return "<s:" + tag + "><a>n</a><a>" + id + "</a><a>" + label + "</a><a>Postcards</a><a>QUJD</a><a>x</a></s:" + tag + ">";
	}

	/**
	 * Wraps the body in a client root that declares the s prefix, so each test document parses as
	 * one element tree.
	 */
	static ProductConfiguration parse(String body) throws Exception {
		return new ProductConfiguration(new ByteArrayInputStream(("<s:client xmlns:s=\"u\">" + body + "</s:client>").getBytes("UTF-8")));
	}

	@Test
	public void parsesTheBundledConfiguration() throws Exception {
		ProductConfiguration c = new ProductConfiguration(new FileInputStream("src/main/resources/config.xml"));
		assertEquals("1.50", ((String[]) c.getProducts().get("Postcards"))[4]);
		assertEquals(3, c.getThemes().size());
		assertEquals("Green frame", ((String[]) c.getThemes().get("3"))[2]);
		assertEquals("2026-08-01 00:00:00.0", c.getTimestamp());
		assertEquals("1.0", c.getVersion());
		assertTrue(c.getTerms().startsWith("Terms and conditions"));
	}

	@Test
	public void readsEveryProductAndTheme() throws Exception {
		ProductConfiguration c = parse(product("product", "Postcards", "1") + product("product", "Stickers", "2")
				+ theme("theme", "2", "Blue") + theme("theme", "3", "Green") + "<s:timestamp>t</s:timestamp>");
		assertEquals(2, c.getProducts().size());
		assertEquals("2", ((String[]) c.getProducts().get("Stickers"))[4]);
		assertEquals(2, c.getThemes().size());
		assertEquals("t", c.getTimestamp());
	}

	@Test
	public void mergeReplacesModifiedAndRemovesDeprecatedThemes() throws Exception {
		ProductConfiguration current = parse(product("product", "Postcards", "1") + theme("theme", "2", "Blue")
				+ theme("theme", "3", "Green") + "<s:timestamp>old</s:timestamp><s:tandc>old terms</s:tandc>");
		// Modified entries replace the current ones by key. The deprecated id is matched after the
		// spaces around it are trimmed.
		ProductConfiguration update = parse(product("modified_product", "Postcards", "3") + theme("modified_theme", "2", "Navy")
				+ "<s:deprecated_theme> 3 </s:deprecated_theme><s:timestamp>new</s:timestamp>");
		current.merge(update);
		assertEquals("3", ((String[]) current.getProducts().get("Postcards"))[4]);
		assertEquals("Navy", ((String[]) current.getThemes().get("2"))[2]);
		assertNull(current.getThemes().get("3"));
		assertEquals("new", current.getTimestamp());
		// The update carried no terms, so hasTerms is false while the old text can still be read.
		assertFalse(current.hasTerms());
		assertEquals("old terms", current.getTerms());

		// A later update with a version and terms sets hasTerms and replaces the text.
		current.merge(parse("<s:timestamp>newer</s:timestamp><s:version>2</s:version><s:tandc>new terms</s:tandc>"));
		assertTrue(current.hasTerms());
		assertEquals("new terms", current.getTerms());
	}

	@Test
	public void resetClearsThemesAndKeepsProducts() throws Exception {
		ProductConfiguration current = parse(product("product", "Postcards", "1") + theme("theme", "2", "Blue"));
		// A document holding only a reset empties the themes on merge and leaves products.
		ProductConfiguration reset = parse("<s:reset/>");
		current.merge(reset);
		assertEquals(0, current.getThemes().size());
		assertNotNull(current.getProducts().get("Postcards"));

		// a trailing reset discards what the document listed before it
		ProductConfiguration discarded = parse(product("product", "Postcards", "1") + "<s:timestamp>t</s:timestamp><s:version>1</s:version><s:reset/>");
		assertEquals(0, discarded.getProducts().size());
		current = parse(product("product", "Postcards", "1") + theme("theme", "2", "Blue"));
		current.merge(discarded);
		assertEquals(0, current.getThemes().size());
	}
}
