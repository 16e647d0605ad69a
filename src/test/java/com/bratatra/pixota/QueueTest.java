/*
 * Exercises the connection queue against a stopped or altered server. The first test fails a batch
 * upload, resumes it and exits so the unsent uploads are written to a temp file, then restarts
 * with the server back and answers Yes so one of the two phone images is sent. Later it answers
 * No, after which the next start asks nothing. The second test swaps in a server whose upload
 * reply no longer says Success and checks that Resume leaves the queued count unchanged. uploadAll
 * marks every image in one folder and uploads them.
 */
package com.bratatra.pixota;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.*;

import org.junit.Test;

import host.Server;

/** Connection problems, unsent uploads saved at exit, resumed or dropped at the next start. */
public class QueueTest {
	@Test
	public void failedUploadsAreSavedAtExitAndResumedOrDropped() throws Exception {
		Handset h = new Handset();
		h.start();
		h.register();
		// With the server stopped, the batch upload ends in a connection error.
		h.server.stop();
		uploadAll(h, "Phone memory/");
		Displayable error = h.waitFor("Error");
		assertTrue(Handset.text(error).contains("Connection problems"));
		h.press("Error", "Resume"); // the queue tries again, three times
		Handset.await("a new error", 20, () -> h.current() != error && "Error".equals(h.current().getTitle()));
		// The queue is fetched before Exit so its halted flag can still be polled afterwards.
		Object queue = Handset.call(h.model(), "getConnectionQueue");
		h.press("Error", "Exit");
		// saving resumes the queue once more: its last tries end before the server is back
		Handset.await("the queue halted", 10, () -> (Boolean) Handset.get(queue, "halted"));
		File temp = h.file("phone/private/temp");
		// This file is what the next start finds when it shows the Remaining images question.
		Handset.await("saved uploads", 10, () -> new File(temp, "1_DO_NOT_DELETE_CONNECTION_CONFIG.tmp").exists());

		// A new Server on the same port and folder replaces the stopped one.
		h.server = new Server(h.port, h.serverDir);
		h.server.start();
		h.start();
		h.press("Remaining images", "Yes");
		Handset.await("a resumed upload", 20, () -> h.documents().length == 1);
		File image = new File(h.documents()[0].getPath().replace(".xml", ".jpg"));
		byte[] sent = Files.readAllBytes(image.toPath());
		// Either phone image may be sent first, so the sent bytes pass if they match either one.
		assertTrue(java.util.Arrays.equals(sent, Files.readAllBytes(h.file("phone/Images/sunset.jpg").toPath()))
				|| java.util.Arrays.equals(sent, Files.readAllBytes(h.file("phone/Images/harbour.jpg").toPath())));
		h.waitFor("Select Option");

		// No drops them: the next start asks no more
		h.server.stop();
		uploadAll(h, "Memory Card/");
		h.press("Error", "Exit");
		h.start();
		h.press("Remaining images", "No");
		h.press("Select Option", "Exit");
		h.press("Application Menu", "Yes");
		Thread.sleep(500);
		h.start();
		h.waitFor("Select Option");
		// After No and an orderly exit, the start goes straight to the menu and no index-0 saved
		// file is left in the temp folder.
		assertFalse(new File(temp, "0_DO_NOT_DELETE_CONNECTION_CONFIG.tmp").exists());
	}

	@Test
	public void anUploadWhoseEndIsNotConfirmedIsNotSent() throws Exception {
		Handset h = new Handset();
		h.server.stop();
		// This anonymous subclass stores each upload but rewrites Success to Stored in the reply,
		// so the end of the upload is never confirmed to the client.
		h.server = new Server(h.port, h.serverDir) {
			protected synchronized String upload(String id, int length, byte[] body) throws IOException {
				return super.upload(id, length, body).replace("Success", "Stored");
			}
		};
		h.server.start();
		h.start();
		h.register();
		uploadAll(h, "Phone memory/");
		Displayable error = h.waitFor("Error", 60);
		Object queue = Handset.call(h.model(), "getConnectionQueue");
		// The count taken before Resume must be the same afterwards, which shows the upload stayed
		// queued.
		Object queued = Handset.call(queue, "getConnectionCount");
		h.press("Error", "Resume"); // the same upload is tried again, not taken as sent
		Handset.await("a new error", 60, () -> h.current() != error && "Error".equals(h.current().getTitle()));
		assertEquals(queued, Handset.call(queue, "getConnectionCount"));
		h.stop();
	}

	/**
	 * Opens the upload option and steps UP when the folder is not listed at the browser's current
	 * place. It then enters the folder, marks all, pauses half a second and presses Upload.
	 */
	static void uploadAll(Handset h, String folder) throws Exception {
		h.pick("Select Option", 1);
		Canvas root = h.browser(null);
		if (!Handset.names(root).contains(folder)) {
			h.open(root, "UP");
			root = h.browser(root);
		}
		h.open(root, folder);
		Canvas browser = h.browser(root);
		Keys.press(browser, "Mark all");
		Thread.sleep(500);
		Keys.press(browser, "Upload");
	}
}
