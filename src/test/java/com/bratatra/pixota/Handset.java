package com.bratatra.pixota;

import java.io.*;
import java.util.Random;

import javax.microedition.lcdui.*;

import org.microemu.MIDletBridge;

import host.Server;

/**
 * Test helper: a phone running the MIDlet in MicroEmulator (headless) with the stand-ins, and the
 * server stand-in, in folders of their own.
 */
public class Handset {
	public static final String NUMBER = "447700900123";
	public final File phone;
	public final File serverDir;
	public final int port;
	public Server server;

	public Handset() throws IOException {
		// nanoTime gives every handset its own folder, so tests share no record stores or files.
		File base = new File("target/handset-" + System.nanoTime());
		phone = new File(base, "phone");
		serverDir = new File(base, "server");
		// The server port lies in the range 20000..39999.
		port = 20000 + new Random().nextInt(20000);
		phone.mkdirs();
		System.setProperty("pixota.phone", phone.getPath());
		System.setProperty("pixota.msisdn", NUMBER);
		System.setProperty("user.home", phone.getAbsolutePath());
		// a new phone: MicroEmulator's record stores and the address book of this folder
		try {
			set(org.microemu.app.Config.class, "meHome", new File(phone, ".microemulator"));
		} catch (Exception e) {
			// This wraps the reflection failure, because the constructor declares only
			// IOException.
			throw new IOException(e);
		}
		server = new Server(port, serverDir);
		server.start();
	}

	/** Starts the MIDlet with the JAD's settings and the given extra JAD lines. */
	public void start(String... jadLines) throws Exception {
		set(javax.microedition.pim.PIM.class, "instance", null); // the address book is read anew
		StringBuilder jad = new StringBuilder();
		BufferedReader in = new BufferedReader(new FileReader("src/main/jad/pixota.jad"));
		for (String line; (line = in.readLine()) != null;) {
			// The JAD's server address is pointed at this handset's server.
			jad.append(line.replace("localhost:8642", "localhost:" + port)).append('\n');
		}
		in.close();
		for (String line : jadLines) jad.append(line).append('\n');
		File file = new File(phone, "pixota.jad");
		Writer out = new FileWriter(file);
		out.write(jad.toString());
		out.close();
		// startApp runs on the calling thread; a start that never returns fails the test
		Thread starting = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "file", "--impl",
				"host.Phone", "--impl", "host.Sms", "com.bratatra.pixota.ui.PixotaMIDlet", "--propertiesjad", file.getPath() }));
		// The thread is a daemon, so a start that hangs does not keep the JVM running.
		starting.setDaemon(true);
		starting.start();
		starting.join(30000);
		if (starting.isAlive()) throw new AssertionError("the MIDlet's start did not return");
	}

	public Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	/** Waits until a screen with the title is current. */
	public Displayable waitFor(String title, int seconds) throws InterruptedException {
		// This polls every 100 ms, seconds * 10 times.
		for (int i = 0; i < seconds * 10; i++) {
			Displayable d = current();
			if (d != null && title.equals(d.getTitle())) return d;
			Thread.sleep(100);
		}
		Displayable d = current();
		// The failure message names the screen shown instead, with its text.
		throw new AssertionError("waited for " + title + ", shown: " + (d == null ? null : d.getTitle() + " " + text(d)));
	}

	public Displayable waitFor(String title) throws InterruptedException {
		return waitFor(title, 20);
	}

	public void press(String title, String label) throws InterruptedException {
		Keys.press(waitFor(title), label);
	}

	/** Picks entry i of the List with that title. */
	public void pick(String title, int i) throws InterruptedException {
		List list = (List) waitFor(title);
		list.setSelectedIndex(i, true);
		// This selects the entry the way the select key would.
		Keys.command(list, List.SELECT_COMMAND);
	}

	/** The text of a form's items. */
	public static String text(Displayable d) {
		StringBuilder sb = new StringBuilder();
		if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++) {
				Item item = f.get(i);
				// A missing label is appended as "null".
				sb.append(item.getLabel()).append(' ');
				if (item instanceof StringItem) sb.append(((StringItem) item).getText()).append(' ');
			}
		} else if (d instanceof Alert) {
			sb.append(((Alert) d).getString());
		}
		return sb.toString();
	}


	/** Accepts the terms and registers the phone's own number: the main menu is shown. */
	public void register() throws Exception {
		register2("Select Option");
	}

	/** Registers; the screen with the given title follows. */
	public void register2(String next) throws Exception {
		press("Terms & Conditions", "Accept");
		press("Notification", "OK");
		enterNumber(NUMBER);
		waitFor(next);
	}

	public void enterNumber(String number) throws Exception {
		// The form is recognised by a TextField as its first item; its title is not checked.
		await("the number form", 20, () -> current() instanceof Form && ((Form) current()).size() > 0
				&& ((Form) current()).get(0) instanceof TextField);
		Form form = (Form) current();
		((TextField) form.get(0)).setString(number);
		Keys.press(form, "OK");
	}

	/** Waits until the condition holds. */
	public static void await(String what, int seconds, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			if (condition.call()) return;
			Thread.sleep(100);
		}
		throw new AssertionError("waited " + seconds + " s for " + what);
	}

	/** The browser canvas shown, once it differs from the one given. */
	public Canvas browser(Displayable previous) throws Exception {
		await("browser", 20, () -> current() instanceof Canvas && current() != previous
				&& current().getClass().getSimpleName().equals("PaginatedListCanvas"));
		return (Canvas) current();
	}

	/** From the main menu's entry into the browser's storage root folder ("Phone memory/"). */
	public Canvas browse(int menuEntry, String folder) throws Exception {
		pick("Select Option", menuEntry);
		Canvas root = browser(null);
		open(root, folder);
		return browser(root);
	}

	/** Names of the browser's entries. */
	public static java.util.List<String> names(Canvas browser) throws Exception {
		java.util.List<String> names = new java.util.ArrayList<String>();
		int n = (Integer) call(browser, "getItemCount");
		for (int i = 0; i < n; i++) names.add((String) call(call(browser, "getItem", i), "getName"));
		return names;
	}

	/** Moves the browser's cursor to the named entry and presses FIRE; returns the canvas shown next. */
	public Canvas open(Canvas browser, String name) throws Exception {
		select(browser, name);
		Keys.key(browser, Canvas.FIRE);
		// This returns the canvas passed in. Callers get the next canvas from browser(previous).
		return browser;
	}

	public static void select(Canvas browser, String name) throws Exception {
		int i = names(browser).indexOf(name);
		if (i < 0) throw new AssertionError(name + " not in " + names(browser));
		// Layout mode 0 is a list and takes (0, i). Otherwise the grid has three columns: entry 5
		// becomes column 2, row 1.
		if ((Integer) get(browser, "layoutMode") == 0) call(browser, "setSelection", 0, i);
		else call(browser, "setSelection", i % 3, i / 3);
	}

	static void set(Class<?> type, String field, Object value) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The value of an object's own field, private ones too. */
	static Object get(Object target, String field) throws Exception {
		// Only fields of the object's own class are found, not inherited ones.
		java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(target);
	}

	public static Object call(Object target, String method, Object... args) throws Exception {
		for (java.lang.reflect.Method m : target.getClass().getMethods()) {
			// This takes the first public method with that name and argument count. Overloads of
			// the same arity are not told apart.
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) return m.invoke(target, args);
		}
		throw new AssertionError("no method " + method);
	}

	/** The running MIDlet's model. */
	public Object model() throws Exception {
		return get(MIDletBridge.getCurrentMIDlet(), "store");
	}

	/** The upload status of a picture (21 marked, 22 sending, 23 sent, 20 failed), 0 when none. */
	public int status(String path) throws Exception {
		// Statuses are keyed by file URL. The first element is the status.
		java.util.Vector v = (java.util.Vector) ((java.util.Hashtable) call(model(), "getImageStatus")).get("file:///" + path);
		return v == null ? 0 : ((Integer) v.elementAt(0)).intValue();
	}

	/** A file of the phone's file system. */
	public File file(String path) {
		return new File(phone, "fs/" + path);
	}

	/** The documents the server completed. */
	public File[] documents() {
		File[] files = new File(serverDir, "documents").listFiles((dir, name) -> name.endsWith(".xml"));
		// listFiles gives null while the folder does not exist.
		return files == null ? new File[0] : files;
	}

	/** The texts that left the phone. */
	public String sentSms() throws IOException {
		File f = new File(phone, "sms-sent.txt");
		// The result is "" when no text has been sent.
		return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	public void stop() {
		server.stop();
	}
}
