/*
 * Holds single shared Command instances that screens add to themselves and recognise by reference,
 * as in c == Commands.okCommand.
 */
package com.bratatra.pixota.ui;

import javax.microedition.lcdui.Command;

public final class Commands {

    public static final Command okCommand = new Command("OK", Command.OK, 0);
    /**
     * The ITEM-type variants carry the same labels as their OK, Select and Back counterparts but
     * are distinct objects, so a listener can tell them apart by identity.
     */
    public static final Command okEndCommand = new Command("OK", Command.ITEM, 0);
    public static final Command selectCommand = new Command("Select", Command.OK, 0);
    public static final Command selectEndCommand = new Command("Select", Command.ITEM, 0);
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
    public static final Command backCommand = new Command("Back", Command.BACK, 0);
    public static final Command backEndCommand = new Command("Back", Command.ITEM, 10);
    public static final Command exitCommand = new Command("Exit", Command.EXIT, 0);
    public static final Command yesCommand = new Command("Yes", Command.ITEM, 0);
    public static final Command noCommand = new Command("No", Command.BACK, 0);
    public static final Command sendCommand = new Command("Send!", Command.SCREEN, 0);
    
}
