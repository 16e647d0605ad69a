/*
 * Drives a screen in tests: press and command call its command listener directly, press with the
 * first command whose label matches, and key turns a game action into the canvas's key code for
 * keyPressed.
 */
package javax.microedition.lcdui;

/** Test helper: acts on a screen the way its soft keys and keypad do. */
public final class Keys {
	public static void press(Displayable d, String label) {
		for (Object o : d.getCommands()) {
			Command c = (Command) o;
			if (c.getLabel().equals(label)) {
				d.getCommandListener().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle() + " " + d);
	}

	public static boolean has(Displayable d, String label) {
		for (Object o : d.getCommands()) if (((Command) o).getLabel().equals(label)) return true;
		return false;
	}

	public static void command(Displayable d, Command c) {
		d.getCommandListener().commandAction(c, d);
	}

	/**
	 * Only a Canvas works; any other Displayable fails the cast.
	 */
	public static void key(Displayable d, int gameAction) {
		d.keyPressed(((Canvas) d).getKeyCode(gameAction));
	}
}
