package com.bratatra.pixota;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.*;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** pauseApp stores the flow state; destroyApp saves image states and unsent uploads. */
public class PauseTest {
	@Test
	public void pauseStoresTheFlowAndDestroySavesStatesAndUploads() throws Exception {
		Handset h = new Handset();
		h.start();
		h.register();
		h.pick("Select Option", 1); // the photo album flow; no postcard flow exists yet
		Canvas album = h.browser(null);
		MIDletBridge.getMIDletAccess().pauseApp();
		// The values follow the record layout read in assertStoredState.
		assertStoredState(0, 2, 11); // the album browser
		resume();
		assertSame(album, h.current()); // the screen before the pause, not the splash screen
		Keys.press(album, "Back");

		h.pick("Select Option", 0);
		h.pick("Select Source", 0);
		Canvas browser = h.browser(album);
		MIDletBridge.getMIDletAccess().pauseApp();
		assertStoredState(40, 1, 21); // memory as the picture source; the postcard flow, picking from memory
		resume();
		assertSame(browser, h.current());

		Keys.press(browser, "Back");
		h.press("Select Source", "Back");
		// With the server stopped, the uploads fail and stay unsent.
		h.server.stop();
		QueueTest.uploadAll(h, "Memory Card/");
		h.waitFor("Error");
		MIDletBridge.getMIDletAccess().destroyApp(true);
		// The same phone folder is reused, so the records destroyApp saved are read again.
		h.start();
		// The restarted MIDlet offers the saved uploads. Declining keeps their status.
		h.press("Remaining images", "No");
		h.waitFor("Select Option");
		assertEquals(21, h.status("card/Images/garden.jpg")); // saved marked
	}

	/** Resumes the MIDlet and waits until the screen changes of its startApp have been shown. */
	static void resume() throws Exception {
		MIDletBridge.getMIDletAccess().startApp();
		CountDownLatch shown = new CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(shown::countDown); // queued after them
		assertTrue(shown.await(5, TimeUnit.SECONDS));
	}

	/** The record pauseApp wrote: after the draft's twelve strings, source, phonebook mode, flow, state. */
	static void assertStoredState(int source, int flow, int state) throws Exception {
		// false requires that pauseApp has already created the store.
		RecordStore rs = RecordStore.openRecordStore("stateRS", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		for (int i = 0; i < 12; i++) in.readUTF();
		assertEquals(source, in.readInt());
		// The phonebook mode is false in both flows tested.
		assertFalse(in.readBoolean());
		assertEquals(flow, in.readInt());
		assertEquals(state, in.readInt());
		rs.closeRecordStore();
	}
}
