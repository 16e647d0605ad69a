package com.bratatra.pixota;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12: pauseApp stores the flow state; destroyApp saves image states and unsent uploads. */
public class PauseTest {
	@Test
	public void pauseStoresTheFlowAndDestroySavesStatesAndUploads() throws Exception {
		Handset h = new Handset();
		h.start();
		h.register();
		h.pick("Select Option", 0);
		h.pick("Select Source", 0);
		Canvas browser = h.browser(null);
		MIDletBridge.getMIDletAccess().pauseApp();
		RecordStore rs = RecordStore.openRecordStore("stateRS", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		for (int i = 0; i < 12; i++) in.readUTF();
		assertEquals(40, in.readInt()); // memory as the picture source
		assertFalse(in.readBoolean());
		assertEquals(1, in.readInt()); // the postcard flow
		assertEquals(21, in.readInt()); // picking from memory
		rs.closeRecordStore();
		MIDletBridge.getMIDletAccess().startApp();

		Keys.press(browser, "Back");
		h.press("Select Source", "Back");
		h.server.stop();
		QueueTest.uploadAll(h, "Memory Card/");
		h.waitFor("Error");
		MIDletBridge.getMIDletAccess().destroyApp(true);
		h.start();
		h.press("Remaining images", "No");
		h.waitFor("Select Option");
		assertEquals(21, h.status("card/Images/garden.jpg")); // saved marked
	}
}
