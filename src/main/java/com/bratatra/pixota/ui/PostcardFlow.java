/*
 * Drives the postcard-making screens of a MIDlet as a state machine. setState maps a state code to
 * the screen it shows, and commandAction maps each command on each screen to the next setState
 * call. Control moves from picking a picture source, through preview, theme, message and address
 * entry, to confirming and uploading. Screens are built by getter methods and most are cached in
 * fields; the address form and contact list are rebuilt as needed. Input goes to the ModelFacade
 * as it is entered, the model reports upload progress back through onEvent, and slow work such as
 * loading pictures, reading contacts and starting the camera runs on new threads.
 */
package com.bratatra.pixota.ui;

import com.bratatra.pixota.model.Address;
import com.bratatra.pixota.model.ModelFacade;
import com.bratatra.pixota.model.StateListener;
import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.kobjects.base64.Base64;
import org.kobjects.lcdui.ScaleImage;

public final class PostcardFlow implements
        Controller, StateListener, CommandListener {

    /**
     * State codes accepted by setState; each selects one branch of its switch, and a code with no
     * branch changes no screen but is still stored as the current state.
     */
    public static final int PICK_MEMORY = 21;

    public static final int SHOW_PICTURE = 23;

    public static final int SELECT_THEME = 24;

    public static final int COMPOSE_MESSAGE = 25;

    public static final int SELECT_CONTACT = 26;

    public static final int SHOW_CONTACTS = 27;

    public static final int CREATE_CONTACT = 28;

    public static final int CONFIRM_CONTACT = 29;

    public static final int CONFIRM_SEND = 30;

    public static final int SEND_MMS = 31;

    public static final int UPLOAD_COMPLETE = 32;

    /**
     * Entered from the source list at index 1 and stored in sourceId as CAMERA.
     */
    public static final int IMAGE_CAPTURE = 50;

    private static final int INIT_STATE = 20;

    // Picture source modes
    private static final int MEM_CARD = 40;

    /**
     * Values of sourceId, which getFlags returns: MEM_CARD is set by PICK_MEMORY and CAMERA by
     * IMAGE_CAPTURE, and before either the field is 0.
     */
    private static final int CAMERA = 41;

    private PixotaMIDlet midlet;

    private Display display;

    /**
     * Last code passed to setState, stored after the switch runs, so during setState it still
     * holds the state being left, which CREATE_CONTACT relies on.
     */
    private int state;

    private int sourceId;

    private String postcardId;

    private Logger log;

    // Do not display phonebook entries by default.
    private boolean usePhonebook = false;

    private CameraCanvas cameraCapture;

    private PicturePreviewCanvas previewPane;

    private Form sendingForm;

    private List sourceList;

    private List themeList;

    /**
     * Maps a theme list row, boxed as an Integer, to the theme id passed to applyTheme; filled
     * once when the theme list is built.
     */
    private Hashtable themeNames;

    private Form addressForm;

    private List addressSourceList;

    /**
     * Rebuilt on every SHOW_CONTACTS; CREATE_CONTACT reads the chosen name from it.
     */
    private List addressListView;

    private Form addressConfirmForm;

    private Form statusForm;

    private Form messageForm;

    private Form confirmSendForm;

    private ModelFacade postcardService;

    /**
     * loadingGauge spins on the status form; progressGauge is replaced on every upload and stays
     * null until the first one, which makes onEvent ignore progress before then.
     */
    private Gauge loadingGauge, progressGauge;

    /**
     * Runnable that browses memory for a picture; created once and reused until resetSourceTask
     * clears it.
     */
    private AbstractImageBrowser sourceTask;

    /**
     * Key of the picture chosen from memory, loaded when SHOW_PICTURE runs with the memory source.
     */
    private String selectedFile;

    /**
     * Last address that passed validation, kept so the yes answer on the confirm screen can save
     * it as a contact.
     */
    private Address address;

    /**
     * Registers with the model before any screen exists so progress events reach onEvent, and
     * builds the status form now, so later getStatusForm calls only add or remove the skip
     * command.
     */
    public PostcardFlow(final String id, final PixotaMIDlet midlet,
            final ModelFacade service) {
        postcardId = id;
        this.midlet = midlet;
        postcardService = service;
        display = Display.getDisplay(midlet);
        postcardService.addListener(this);
        themeNames = new Hashtable(10);
        log = Logger.getLogger("PostcardController");
        log.setLevel(LogConfig.defaultLevel);
        previewPane = new PicturePreviewCanvas(this);
        cameraCapture = new CameraCanvas(this);
        statusForm = getStatusForm(false);
    }

    /**
     * Dispatches by comparing the source screen by identity with each cached screen, then by
     * command; pairs that are not listed are ignored.
     */
    public void commandAction(final Command c, final Displayable d) {
        if (d == sourceList) {
            if (c == List.SELECT_COMMAND) {
                final int index = sourceList.getSelectedIndex();
                // Index 0 is the Memory entry appended by getSourceList.
                if (index == 0) {
                    setState(PICK_MEMORY);
                } else if (index == 1) {
                    setState(IMAGE_CAPTURE);
                }
            } else if (c == Commands.backCommand) {
                midlet.showStartScreen();
            }
        } else if (d == themeList) {
            if (c == List.SELECT_COMMAND) {
                // Looks up the theme id stored for the selected row; row 0, for example, gives
                // "1", the No Theme entry. Select and back both return to the preview, which
                // SHOW_PICTURE recognizes because the theme list is still the current screen.
                applyTheme((String) themeNames.get(new Integer(themeList
                        .getSelectedIndex())));
                setState(SHOW_PICTURE);
            } else if (c == Commands.backCommand) {
                setState(SHOW_PICTURE);
            }
        } else if (d == messageForm) {
            if (c == Commands.okCommand) {
                // Fields are read by position in the order getMessageForm appends them: caption,
                // message, sender.
                final String caption = ((TextField) messageForm.get(0))
                        .getString();
                final String message = ((TextField) messageForm.get(1))
                        .getString();
                final String from = ((TextField) messageForm.get(2))
                        .getString();
                postcardService.setPostcardText(caption, message, from);
                setState(SELECT_CONTACT);
            } else if (c == Commands.backCommand) {
                setState(SHOW_PICTURE);
            }
        } else if (d == addressSourceList) {
            if (c == List.SELECT_COMMAND) {
                final int index = addressSourceList.getSelectedIndex();
                if (index == 0) {
                    setState(SHOW_CONTACTS);
                } else {
                    setState(CREATE_CONTACT);
                }
            } else if (c == Commands.backCommand) {
                setState(COMPOSE_MESSAGE);
            }
        } else if (d == addressListView) {
            if (c == List.SELECT_COMMAND) {
                setState(CREATE_CONTACT);
            } else if (c == Commands.backCommand) {
                setState(SELECT_CONTACT);
            }
        } else if (d == addressForm) {
            if (c == Commands.okCommand) {
                // Fields are read by the positions getAddressForm gives them: 0 name, 1 house, 2
                // street, 3 postal code, 4 city, 5 country. Postal code and country are optional
                // and are read only once the four required fields pass.
                final String name = ((TextField) addressForm.get(0))
                        .getString();
                final String houseName = ((TextField) addressForm.get(1))
                        .getString();
                final String street = ((TextField) addressForm.get(2))
                        .getString();
                final String city = ((TextField) addressForm.get(4))
                        .getString();
                // Checks run in form order and stop at the first empty field; the alert returns to
                // the same form after its timeout, so the typed values are kept.
                if ((name == null) || name.equals("")) {
                    showAlert("Error", "Input for name required!", addressForm,
                            AlertType.ERROR);
                } else if ((houseName == null) || houseName.equals("")) {
                    showAlert("Error", "Input for house name/Number required!",
                            addressForm, AlertType.ERROR);
                } else if ((street == null) || street.equals("")) {
                    showAlert("Error", "Input for street required!",
                            addressForm, AlertType.ERROR);
                } else if ((city == null) || city.equals("")) {
                    showAlert("Error", "Input for city required!", addressForm,
                            AlertType.ERROR);
                } else {
                    address = new Address();
                    address.setName(name);
                    address.setHouseName(houseName);
                    address.setStreet(street);
                    address.setPostalCode(((TextField) addressForm.get(3)).getString());
                    address.setCity(city);
                    address.setCountry(((TextField) addressForm.get(5)).getString());
                    // An address that came from the phonebook skips the question about adding it
                    // as a contact and goes straight to the send confirmation.
                    postcardService.setAddress(address);
                    // Address info complete, ready to send MMS.
                    if (usePhonebook) {
                        setState(CONFIRM_SEND);
                    } else {
                        setState(CONFIRM_CONTACT);
                    }
                }
            } else if (c == Commands.backCommand) {
                // Back returns to the list the form was reached from.
                if (usePhonebook) {
                    setState(SHOW_CONTACTS);
                } else {
                    setState(SELECT_CONTACT);
                }
            }
        } else if (d == addressConfirmForm) {
            // The state changes before the contact is saved, so the confirm screen is shown before
            // addContact runs on this thread.
            if (c == Commands.yesCommand) {
                setState(CONFIRM_SEND);
                postcardService.addContact(address, false);
            } else if (c == Commands.noCommand) {
                setState(CONFIRM_SEND);
            }
        } else if (d == confirmSendForm) {
            if (c == Commands.sendCommand) {
                setState(SEND_MMS);
            } else if (c == Commands.cancelCommand) {
                // Cancel returns to the address form; because the state being left is
                // CONFIRM_SEND, getAddressForm hands back the existing form with its values
                // instead of rebuilding it.
                setState(CREATE_CONTACT);
            }
        } else if (d == sendingForm) {
            if (c == Commands.cancelCommand) {
                // Cancelling runs on a new highest-priority thread so this callback returns at
                // once; a closing screen shows while cancelConnection works, then the send
                // confirmation comes back.
                final Thread thread = new Thread(new Runnable() {
                    public void run() {
                        final Form temp = new Form("Upload Status");
                        temp.append(new Gauge(
                                "Please wait: Closing connection.", false, Gauge.INDEFINITE,
                                Gauge.CONTINUOUS_RUNNING));
                        display.setCurrent(temp);
                        postcardService.cancelConnection();
                        setState(CONFIRM_SEND);
                    }
                });
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            }
        } else if ((d == statusForm) && (c == skipPreviewCommand)) {
            new Thread(new Runnable() {
                public void run() {
                    previewPane.skipLoading();
                }
            }).start();
        }
    }

    /**
     * Only "postcard_progress" events are handled, with an Integer percentage as data, and they
     * are dropped until the first upload has built progressGauge. Only a value of exactly 100
     * moves to UPLOAD_COMPLETE, so while no 100 arrives the sending screen stays up.
     */
    public void onEvent(final String name, final Object data) {
        if (name.equals("postcard_progress")) {
            if (progressGauge != null) {
                final int value = ((Integer) data).intValue();
                updateProgress(value);
                if (value == 100) {
                    setState(UPLOAD_COMPLETE);
                }
            }
        }
    }

    /**
     * Each branch switches the screen for its code. The new code is stored only after the branch
     * runs, and several branches hand slow work to a new thread, so the stored state can change
     * before that work shows its screen.
     */
    public void setState(final int state) {
        switch (state) {
        case INIT_STATE:
            log.debug("INIT_STATE");
            display.setCurrent(getSourceList());
            break;
        case PICK_MEMORY:
            log.debug("SELECT_MEMORY");
            sourceId = MEM_CARD;
            // The browser is made once and each visit runs it on a new thread; resetSourceTask
            // forces a new one next time.
            if (sourceTask == null) {
                sourceTask = ScreenFactory.create(this);
            }
            new Thread(sourceTask).start();
            break;
        case SHOW_PICTURE:
            log.debug("SHOW_PICTURE");
            new Thread() {
                public void run() {
                    // Coming back from the theme list only redisplays the preview already loaded.
                    // Any other entry shows the status form with Skip Preview and loads again,
                    // from the chosen file for the memory source or through the preview loader for
                    // the camera.
                    if (display.getCurrent() == themeList) {
                        display.setCurrent(previewPane);
                    } else {
                        display.setCurrent(getStatusForm(true));
                        if (sourceId == MEM_CARD) {
                            loadPicture(selectedFile);
                        } else {
                            previewPane.startLoader();
                        }
                    }
                }
            }.start();
            break;
        case SELECT_THEME:
            display.setCurrent(getThemeList());
            break;
        case COMPOSE_MESSAGE:
            display.setCurrent(getMessageForm());
            break;
        case SELECT_CONTACT:
            // Choosing the address source always starts in typed-address mode; only SHOW_CONTACTS
            // switches to phonebook mode.
            usePhonebook = false;
            display.setCurrent(getAddressSourceList());
            break;
        case SHOW_CONTACTS:
            // The status form shows while contacts are read, and it stays on screen if the model
            // returns no contact list.
            display.setCurrent(getStatusForm(false));
            usePhonebook = true;
            new Thread(new Runnable() {
                public void run() {
                    List addresses = buildAddressList();
                    if (addresses != null) display.setCurrent(addresses);
                }
            }).start();
            break;
        case CREATE_CONTACT:
            // this.state still holds the state being left, which getAddressForm uses to decide
            // whether to rebuild the form.
            final int lastState = this.state;
            if (usePhonebook) {
                // Fetch the contact from the phonebook.
                new Thread(new Runnable() {
                    public void run() {
                        display.setCurrent(getAddressForm(lastState,
                                addressListView.getString(addressListView
                                        .getSelectedIndex())));
                    }
                }).start();
            } else {
                display.setCurrent(getAddressForm(lastState, null));
            }
            break;
        case CONFIRM_CONTACT:
            display.setCurrent(getAddressConfirmForm());
            break;
        case CONFIRM_SEND:
            display.setCurrent(getConfirmSendForm());
            break;
        case SEND_MMS:
            // The sending form is rebuilt every time, so the gauge starts again from 0% before the
            // upload begins.
            display.setCurrent(getSendingForm(true));
            postcardService.uploadPostcard();
            break;
        case UPLOAD_COMPLETE:
            // The confirmation runs on its own thread while the model is reset for the next
            // postcard.
            new Thread(new ConfirmationCanvas(this)).start();
            postcardService.initPostcard();
            break;
        case IMAGE_CAPTURE:
            log.debug("IMAGE_CAPTURE");
            sourceId = CAMERA;
            // Only two manufacturer values are handled. The first branch shows the canvas and
            // starts the camera on this thread, and the sony branch starts it on a new thread; for
            // any other value no screen changes.
            if (PixotaMIDlet.phoneManufacturer.equals("")) {
                showDisplayable(cameraCapture);
                cameraCapture.startCamera();
            } else if (PixotaMIDlet.phoneManufacturer.equals("sony")) {
                // Show a loading screen while the camera starts.
                display.setCurrent(getStatusForm(false));
                // The camera is shown only after startCamera returns on this thread.
                new Thread() {
                    public void run() {
                        cameraCapture.startCamera();
                        showDisplayable(cameraCapture);
                    }
                }.start();
            }
            break;
        }
        this.state = state;
    }

    public void showDisplayable(final Displayable d) {
        display.setCurrent(d);
    }

    public int getScreenId() {
        return 1;
    }

    public String getPostcardId() {
        return postcardId;
    }

    /**
     * The alert has no image and closes after two seconds, after which d becomes current.
     */
    private void showAlert(final String title, final String msg,
            final Displayable d, final AlertType type) {
        final Alert alert = new Alert(title, msg, null, type);
        alert.setTimeout(2000);
        display.setCurrent(alert, d);
    }

    public void setSelectedFile(final String key) {
        selectedFile = key;
    }

    /**
     * The picture is handed to the preview, and its file becomes the image that the postcard
     * sends.
     */
    public void loadPicture(final String key) {
        previewPane.loadPicture(key);
        postcardService.setImageLocator(key);
    }

    /**
     * The same bytes become both the model's thumbnail and the preview image.
     */
    public void setPicture(final byte[] data) {
        postcardService.setThumbnail(data);
        previewPane.setImageData(data);
    }

    /**
     * Keeps the preview and the model on the same theme id.
     */
    private void applyTheme(final String themeID) {
        log.debug("setTheme(), themeID=" + themeID);
        previewPane.applyTheme(themeID);
        postcardService.setTheme(themeID);
    }

    public PixotaMIDlet getMIDlet() {
        return midlet;
    }

    public ModelFacade getModel() {
        return postcardService;
    }

    public int getState() {
        return state;
    }

    /**
     * Returns the picture source, MEM_CARD or CAMERA, or 0 before one is chosen.
     */
    public int getFlags() {
        return sourceId;
    }

    public boolean isPhonebookMode() {
        return usePhonebook;
    }

    /**
     * For example, 40 sets the gauge to 40 of its maximum of 100 and the label to Sending postcard
     * 40%.
     */
    private void updateProgress(final int value) {
        progressGauge.setValue(value);
        progressGauge.setLabel("Sending postcard " + value + "%");
    }

    /**
     * Built once. The entry is appended after the catch, so a failed image read only costs the
     * Memory icon, which is then null.
     */
    private List getSourceList() {
        if (sourceList == null) {
            sourceList = new List("Select Source", List.IMPLICIT);
            Image memIcon = null;
            try {
                memIcon = Image.createImage("/mem_card_small.png");
                Image.createImage("/camera.png");
            } catch (final IOException e) {
                log.error("get_lImageSource(), IOException: " + e);
            }
            sourceList.append("Memory", memIcon);
            sourceList.setSelectCommand(List.SELECT_COMMAND);
            sourceList.addCommand(Commands.backCommand);
            sourceList.setCommandListener(this);
        }
        return sourceList;
    }

    /**
     * Built once from the model's themes for this postcard id. Each theme is a String array whose
     * entry 1 is the id, 2 the label and 4 a Base64 icon scaled to 25 by 20. No Theme is appended
     * first, at row 0 with id "1"; with two themes, for example, they take rows 1 and 2 and Orange
     * row 3. An IOException stops adding rows, but the commands are still set.
     */
    private List getThemeList() {
        if (themeList == null) {
            themeList = new List("Select Theme", List.IMPLICIT);
            try {
                Image sample;
                final Image noIcon = Image.createImage("/Notheme.PNG");
                int pos = themeList.append("No Theme", noIcon);
                themeNames.put(new Integer(pos), "1");
                final Vector themes = postcardService.getThemes(postcardId);
                int size = themes.size();
                for (int i = 0; i < size; i++) {
                    final String[] theme = (String[]) themes.elementAt(i);
                    final String icon = theme[4];
                    final byte[] data = Base64.decode(icon);
                    sample = Image.createImage(data, 0, data.length);
                    sample = ScaleImage.scaleImage(sample, 25, 20);
                    pos = themeList.append(theme[2], sample);
                    themeNames.put(new Integer(pos), theme[1]);
                }
                // Hashtable.contains searches values, so this tests the loaded theme ids, not the
                // row numbers; Orange is added only when no theme already has id "4".
                if (!themeNames.contains("4")) {
                    sample = Image.createImage(25, 20);
                    final Graphics g = sample.getGraphics();
                    g.setColor(0xF47C1F);
                    g.fillRect(0, 0, 25, 20);
                    pos = themeList.append("Orange", sample);
                    themeNames.put(new Integer(pos), "4");
                }
            } catch (final IOException ioe) {
                log.error("get_lTheme(), IOException: " + ioe);
            }
            themeList.setSelectCommand(List.SELECT_COMMAND);
            themeList.addCommand(Commands.backCommand);
            themeList.setCommandListener(this);
        }
        return themeList;
    }

    /**
     * Built once, so text typed earlier stays when the screen returns; the limits are 20, 250 and
     * 30 characters.
     */
    private Form getMessageForm() {
        if (messageForm == null) {
            messageForm = new Form("Message");
            messageForm.append(new TextField("Picture caption:", "", 20,
                    TextField.ANY));
            messageForm.append(new TextField("Message:", "", 250,
                    TextField.ANY));
            messageForm.append(new TextField("From:", "", 30, TextField.ANY));
            messageForm.addCommand(Commands.okCommand);
            messageForm.addCommand(Commands.backCommand);
            messageForm.setCommandListener(this);
        }
        return messageForm;
    }

    /**
     * Row 0 is Phonebook and row 1 Create new, as commandAction expects; a failed icon read leaves
     * rows without an image.
     */
    private List getAddressSourceList() {
        if (addressSourceList == null) {
            log.debug("get_fAddressSource(), create.");
            addressSourceList = new List("Address Source", List.IMPLICIT);
            Image phonebookIcon = null;
            Image createNewIcon = null;
            try {
                phonebookIcon = Image.createImage("/phonebook_unfocused.png");
                createNewIcon = Image.createImage("/createnew_unfocused.png");
            } catch (final IOException ie) {
                log.error("Image could not be read!");
            }
            addressSourceList.append("Phonebook", phonebookIcon);
            addressSourceList.append("Create new", createNewIcon);
            addressSourceList.setSelectCommand(List.SELECT_COMMAND);
            addressSourceList.addCommand(Commands.backCommand);
            addressSourceList.setCommandListener(this);
        }
        return addressSourceList;
    }

    /**
     * Replaces addressListView on each call with the model's contact names, and returns null when
     * the model gives no list even though the field has already been replaced. Select is set only
     * when there is at least one name, so an empty list offers only Back.
     */
    private List buildAddressList() {
        addressListView = new List("Addresses Found", List.IMPLICIT);
        final Vector list = postcardService.getContactNames();
        if (list == null) {
            return null;
        }
        final int size = list.size();
        String name;
        for (int i = 0; i < size; i++) {
            name = (String) list.elementAt(i);
            addressListView.append(name, null);
        }
        addressListView.addCommand(Commands.backCommand);
        if (size > 0) {
            addressListView.setSelectCommand(List.SELECT_COMMAND);
        }
        addressListView.setCommandListener(this);
        return addressListView;
    }

    /**
     * Returns the current form unchanged when the state being left is CONFIRM_CONTACT or
     * CONFIRM_SEND, so going back keeps the entered values. Otherwise it shows the status form,
     * drops the old form, requests garbage collection and builds a new one. In phonebook mode the
     * new form is filled from the entry called name, and null is returned if the model has no such
     * contact; otherwise it is filled from a new Address.
     */
    private Form getAddressForm(final int flowState, final String name) {
        if ((flowState != CONFIRM_CONTACT) && (flowState != CONFIRM_SEND)) {
            display.setCurrent(getStatusForm(false));
            addressForm = null;
            System.gc();
            addressForm = new Form("Input Address");
            Address contact = new Address();
            if (usePhonebook) {
                contact = postcardService.getContactInfo(name);
                if (contact == null) {
                    return null;
                }
            }
            addressForm.append(new TextField("Name*", contact.getName(), 50,
                    TextField.ANY));
            addressForm.append(new TextField("House Name/Number*", contact
                    .getHouseName(), 50, TextField.ANY));
            addressForm.append(new TextField("Street*", contact.getStreet(), 50,
                    TextField.ANY));
            addressForm.append(new TextField("Postal Code", contact.getPostalCode(), 50,
                    TextField.ANY));
            addressForm
                    .append(new TextField("City*", contact.getCity(), 50, TextField.ANY));
            addressForm.append(new TextField("Country", contact.getCountry(), 50,
                    TextField.ANY));
            addressForm.addCommand(Commands.okCommand);
            addressForm.addCommand(Commands.backCommand);
            addressForm.setCommandListener(this);
        }
        return addressForm;
    }

    private Form getAddressConfirmForm() {
        if (addressConfirmForm == null) {
            addressConfirmForm = new Form("Address");
            addressConfirmForm.addCommand(Commands.yesCommand);
            addressConfirmForm.addCommand(Commands.noCommand);
            addressConfirmForm.append(new StringItem("",
                    "Do you want to add this contact to your phonebook?"));
            addressConfirmForm.setCommandListener(this);
        }
        return addressConfirmForm;
    }

    /**
     * Built once, so the price read from the model is fixed at the first send confirmation.
     */
    private Form getConfirmSendForm() {
        if (confirmSendForm == null) {
            confirmSendForm = new Form("Confirm Send");
            confirmSendForm.addCommand(Commands.sendCommand);
            confirmSendForm.addCommand(Commands.cancelCommand);
            confirmSendForm.append(new StringItem("", "Sending this postcard"
                    + " will cost you \u00A3"
                    + postcardService.getPrice(postcardId) + " + data "
                    + "charges (depending on data plan). \nPlease check the "
                    + "'Online help' option in the main menu for further "
                    + "information."));
            confirmSendForm.setCommandListener(this);
        }
        return confirmSendForm;
    }

    /**
     * Added to the status form only while a picture preview loads; commandAction handles it.
     */
    private final Command skipPreviewCommand = new Command("Skip Preview",
            Command.SCREEN, 0);

    /**
     * Since the constructor creates the form, later calls take the else branch and only add or
     * remove Skip Preview. The spacer is sized from the form height to lower the gauge; a height
     * of 300, for example, gives 130.
     */
    private Form getStatusForm(final boolean allowSkip) {
        if (statusForm == null) {
            loadingGauge = new Gauge(" Loading...", false, Gauge.INDEFINITE,
                    Gauge.CONTINUOUS_RUNNING);
            statusForm = new Form("Status");
            statusForm.append(new Spacer(10, (statusForm.getHeight() / 2) - 20));
            statusForm.append(loadingGauge);
            statusForm.setCommandListener(this);
        } else {
            if (allowSkip) {
                statusForm.addCommand(skipPreviewCommand);
            } else {
                statusForm.removeCommand(skipPreviewCommand);
            }
        }
        return statusForm;
    }

    /**
     * With create true, as SEND_MMS passes it, a new form and a gauge at 0 of 100 replace the old
     * ones, and onEvent then updates the new gauge.
     */
    private Form getSendingForm(final boolean create) {
        if (sendingForm == null || create) {
            progressGauge = new Gauge("Sending postcard 0%", false, 100, 0);
            sendingForm = new Form("Status");
            sendingForm.addCommand(Commands.cancelCommand);
            sendingForm.setCommandListener(this);
            final Spacer spacer = new Spacer(10, (sendingForm.getHeight() / 2)
                    - 20);
            sendingForm.append(spacer);
            sendingForm.append(progressGauge);
        }
        return sendingForm;
    }

    /**
     * Makes the next PICK_MEMORY build a new browser through ScreenFactory.
     */
    protected final void resetSourceTask() {
        sourceTask = null;
    }
}
