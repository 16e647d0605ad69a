package com.bratatra.pixota.model;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;

/** The chunk reads that an upload and the saving of unsent uploads rest on. */
public class FileAccessTest {
	@Test(timeout = 60000)
	public void aChunkThatCannotBeReadIsNone() throws Exception {
		System.setProperty("pixota.phone", "target/fileaccess-" + System.nanoTime());
		// The host phone implementation is registered before FileAccess reads through it.
		new host.Phone().registerImplementation(new HashMap());
		FileAccess files = new FileAccess();
		assertEquals(10, files.readChunk("file:///phone/Images/sunset.jpg", 0, 10).length);
		// A failed read returns null instead of throwing; the timeout catches a read that never
		// ends.
		assertNull(files.readChunk("file:///phone/Images/", 0, 10)); // a folder: every read fails
	}
}
