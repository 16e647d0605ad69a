/*
 * Reads its settings from application properties into static fields, checks platform permissions
 * on start, creates the ModelFacade and registers itself as its listener, and then decides which
 * screen to show first. showStartScreen is the central router. It reads the stored terms,
 * registration and pending-image state and picks the terms, registration, waiting,
 * remaining-images, preselected-flow or option-list screen, and most command handlers end by
 * calling it again. commandAction dispatches on the displayable that raised the command, while
 * onEvent turns model events into alerts and forms. Background threads for the server update and
 * registration SMS share volatile flags and statusForm with the UI thread. Exiting normally goes
 * through saveAndExit, which persists connection and image state before destroyApp.
 */
package com.bratatra.pixota.ui;

import com.bratatra.pixota.model.Address;
import com.bratatra.pixota.model.ModelFacade;
import com.bratatra.pixota.model.StateListener;
import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

import org.xmlpull.v1.XmlPullParserException;

public class PixotaMIDlet extends MIDlet implements CommandListener, StateListener {
	private Logger log;
	/**
	 * Static so other classes can read the configuration; every value is filled from application
	 * properties in the constructor.
	 */
	public static String uploadUrl;
	public static String updateUrl;
	public static String updateCheckUrl;
	public static String helpUrl;
	public static String photoAlbumUrl;
	public static String imagePhonePath;
	public static String imageMcStandardPath;
	public static String imageMcCustomPath;
	public static String source;
	/**
	 * Set true only when the "UI_priority" property is exactly "true"; any other value leaves it
	 * false.
	 */
	public static boolean uiPriority = false;
	public static int maximumJpegWidth;
	public static int maximumJpegHeight;
	public static int imageOffsetY;
	public static int thumbWidth;
	public static int thumbHeight;
	public static int listItems;
	public static boolean supportsThumbnail = false;
	/**
	 * The constructor overwrites this default with the "local_reg_port" property and adds a
	 * leading colon if missing. showStartScreen appends it to the mobile number sent by
	 * registration SMS.
	 */
	public static String localRegPort = ":5000";  // port appended to the registration number
	/**
	 * Empty means no billing SMS is sent after self-registration, and the postcard option is not
	 * gated on provider registration.
	 */
	public static String billingRegNumber = "";
	/**
	 * Compared against sonyManufacturer in showPermissionRequired to choose which set of
	 * permission instructions to show.
	 */
	public static String phoneManufacturer = "";
	public static String sonyManufacturer = "sony";
	/**
	 * Stored as the registered number when the "registration_required" property is not "true".
	 */
	public static String defaultMobileNumber = "";
	
	// text settings
	private final String aboutText = 
		"\nExamplesoft Ltd. Copyright 2004, Alex Sample, Jamie Example."
		+ " Photography powered by PixOTA (TM), version "
		+ getAppProperty("MIDlet-Version")
		+ ".";
	
	/**
	 * 0 = no flow chosen yet, 1 = postcard, 2 = photo album. Set only at the end of selectFlow and
	 * read by pauseApp.
	 */
	private int currentFlow = 0;
    /**
     * Id of the most recently built menu form: 11 about, 12 terms, 13 exit confirmation, 14 help.
     * The Back handler reads it.
     */
    private int menuId;
	
	// UI related objects
	private Display display;

	private Form termsForm;
	private Form notificationForm;
	private Form registrationForm;
	private Form waitingForm;
	private Form remainingForm;
	private List optionsList;
	private Form menuForm;
	private Form statusForm;
	private Alert errorAlert;
	private Form alertForm;
	/**
	 * Screen that was current when the connection-failure form appeared. Resume returns to it.
	 */
	private Displayable previousScreen;
	
	// Option menu commands
	private final Command acceptCommand = new Command("Accept", Command.OK, 1);
    private final Command retryCommand = new Command("Retry", Command.OK, 1);
    private final Command resumeCommand = new Command("Resume", Command.OK, 1);
	/**
	 * A separate instance from Commands.noCommand. Only remainingForm uses it, and commandAction
	 * compares by identity, so the two are not interchangeable.
	 */
	private final Command noCommand = new Command("No", Command.EXIT, 1);
	public final Command aboutCommand = new Command("About", Command.SCREEN, 0);
	public final Command termsCommand = new Command("Terms & Conditions",
			Command.SCREEN, 1);
	public final Command helpCommand = new Command("Help", Command.SCREEN, 2);
	/**
	 * Identity differs from Commands.exitCommand. This one sits on the option list and opens the
	 * exit confirmation menu, while Commands.exitCommand on other screens exits directly.
	 */
	public final Command exitCommand = new Command("Exit", Command.BACK, 0);

	private ModelFacade store;
	private PostcardFlow postcardFlow;
	private PhotoalbumController albumFlow;
	
	// flags
	private boolean firstRun = true;
	/**
	 * Set when the user declines to send remaining images, so showStartScreen does not ask again
	 * for the rest of this run.
	 */
	private boolean skipRemaining = false;
	/**
	 * Set by the "denied_data_alert" event. startApp checks it so the start screen does not cover
	 * the permission form.
	 */
	private boolean permissionDenied = false;
	/**
	 * These three flags are volatile because the update thread writes them while startApp reads
	 * them in a polling loop.
	 */
	private volatile boolean pushTriggered = false;
	private volatile boolean updateSucceeded = false;
	private volatile boolean updateFinished = false;
	
	// application manager controlled parameters
	private int preselectedState;

	/**
	 * Every property read here is parsed eagerly, so a non-numeric size property makes
	 * Integer.parseInt throw during construction.
	 */
	public PixotaMIDlet() {
		System.out.println("**********************************************");
		// init logger
		log = Logger.getLogger("PixotaMIDlet");
		log.setLevel(LogConfig.LOG_LEVEL);
		
		uploadUrl = getAppProperty("upload_url");
		updateUrl = getAppProperty("update_url");
		updateCheckUrl = getAppProperty("update_url_check");
		helpUrl = getAppProperty("help_url");
		photoAlbumUrl = getAppProperty("photoalbum_url");
		imagePhonePath = getAppProperty("image_phone_path");
		imageMcStandardPath = getAppProperty("image_mc_standard_path");
		imageMcCustomPath = getAppProperty("image_mc_custom_path");
		source = getAppProperty("source");
		String appProperty = getAppProperty("UI_priority");
		// Only the exact string "true" enables the flag.
		if (appProperty.equals("true")) uiPriority = true;
		maximumJpegWidth = Integer.parseInt(getAppProperty("maximum_jpeg_width"));
		maximumJpegHeight = Integer.parseInt(getAppProperty("maximum_jpeg_height"));
		imageOffsetY = Integer.parseInt(getAppProperty("image_offsetY"));
		thumbWidth = Integer.parseInt(getAppProperty("thumb_width"));
		thumbHeight = Integer.parseInt(getAppProperty("thumb_height"));
		listItems = Integer.parseInt(getAppProperty("list_items"));
		appProperty = getAppProperty("supports_thumbnail");
		if (appProperty.equals("true")) supportsThumbnail = true;
		localRegPort = getAppProperty("local_reg_port");
		// Example: a property value of "5000" becomes ":5000", and ":5000" stays unchanged.
		if (!(localRegPort.substring(0,1)).equals(":")) {
			localRegPort = ":" + localRegPort;
		}
		
		billingRegNumber = getAppProperty("billing_reg_number");
		// Null is normalised to an empty string so later equals("") checks can be made directly on
		// the field.
		if (billingRegNumber == null) billingRegNumber = "";
		phoneManufacturer = getAppProperty("phone_manufacturer");
		if (phoneManufacturer == null) phoneManufacturer = "";
		
		// Any property value other than "postcard" or "photoalbum" leaves the state at 0.
		preselectedState = 0;
		appProperty = getAppProperty("preselected_app_state");
		if (appProperty != null) {
			if (appProperty.equals("postcard")) preselectedState = 1;
			else if (appProperty.equals("photoalbum")) preselectedState = 2;
		}
	}

	// MIDlet callback methods
	protected void startApp() throws MIDletStateChangeException {
		// Display is fetched on each start, and the permission check below also repeats on every
		// resume.
		display = Display.getDisplay(this);
		
		// 1. check permission to be able to load proper form
		if (1 != checkPermission("javax.microedition.io.Connector.file.read") ||
			1 != checkPermission("javax.microedition.io.Connector.file.write") ||
			1 != checkPermission("javax.microedition.io.Connector.http") ||
			1 != checkPermission("javax.microedition.pim.ContactList.read") ||
			1 != checkPermission("javax.microedition.pim.ContactList.write")) {
			showPermissionRequired();
			return;
		}

		// The splash screen stays visible while the model loads. On a resume, the current screen
		// is kept.
		if (firstRun) display.setCurrent(new SplashScreenCanvas());
		
		// are reinitialized every time on resume but should be instantiated
		// only the first start. If pausing and resuming from memory this code part will not be executed.
		try {
			// firstRun is cleared before the model is built, so a later resume never rebuilds the
			// store, even if this block threw.
			if(firstRun) {
				firstRun = false;
				
				// 2. start loading the engine after the GUI was started
				store = new ModelFacade();
				store.addListener(this);
				store.restoreConnections();
				// restoreConnections may fire "denied_data_alert" through onEvent, which sets
				// permissionDenied and shows its own form. Returning here keeps the start screen
				// from replacing it.
				if(permissionDenied) return;
				
				// 3. check if a push was triggered
				if (getAppProperty("push_required").equals("true")) {
					// listConnections(true) returns only connections that have pending incoming
					// data, so a match here means the MIDlet was launched by an SMS push.
					String[] iConnections = PushRegistry.listConnections(true);
					if (iConnections != null && iConnections.length > 0) {
						log.debug("startApp(), connections=" + iConnections[0]);

						for (int i = 0; i < iConnections.length; i++) {
							if (iConnections[i].equals("sms://:6000")) {
								pushTriggered = true;
								// The loading screen must be shown before startUpdate, because the
								// update thread writes labels into statusForm's gauge.
								showLoadingScreen();
								startUpdate();
								// Blocks startApp, polling every 500 ms, until the update thread
								// sets updateFinished in every caught outcome.
								while (!updateFinished) {
									synchronized (this) {
										try {
											this.wait(500);
										} catch (InterruptedException ie) {}
									}
								}
								// A failed or missing update stores the terms as not confirmed,
								// as when the terms are declined.
								if (!updateSucceeded) {
									try {
										store.storeTermsConfirmed(false);
									} catch (IOException ioe) {
										log.debug("startApp(), IOException: " + ioe);
									} catch (RecordStoreException rse) {
										log.debug("startApp(), RecordStoreException: "
														+ rse);
									}
								}
								// Only the first matching push connection triggers an update.
								break;
							}
						}
					}
				}
				
				// 4. reset the registration if the virtual contact has an empty name
				if (getAppProperty("virtual_contact_required").equals("true")) {
					// If the virtual contact is missing, startApp returns without showing the
					// start screen, so the splash screen stays.
					Address cntInfo = store.getContactInfo("DO_NOT_DELETE");
					if (cntInfo == null) return;
					// An empty contact name resets the stored number to empty and unregistered,
					// which sends showStartScreen to the registration form.
					if (cntInfo.getName().equals(""))
						store.storeRegistration("", false, false);
				}
				
				// 5. display start screen if not already done after update
				if (!permissionDenied) showStartScreen();
			}
		} catch (Exception e) {
			// Exceptions are logged rather than thrown, so startApp never signals a state-change
			// failure from this block.
			log.debug("startApp(), Exception: " + e);
			e.printStackTrace();
		}
    }

	protected void pauseApp() {
		log.debug("pauseApp() called.");
		
		// store information for state resume
		// for flows with general preselection possibility
		int cState = 0;  
		// currentFlow is 0 until selectFlow runs. Before the postcard flow exists, its source
		// and phonebook mode are stored as 0 and false. Without a model (permissions missing)
		// nothing is stored.
		if (currentFlow == 2) {
			// albumFlow is non-null here because currentFlow becomes 2 only after selectFlow has
			// created it. The same holds for postcardFlow and flow 1.
			cState = albumFlow.getState();
		} else if (currentFlow == 1) {
			cState = postcardFlow.getState();
		}
		if (store != null) store.storeCurrentState(
				currentFlow,
				cState,
				postcardFlow == null ? 0 : postcardFlow.getFlags(),
				postcardFlow != null && postcardFlow.isPhonebookMode());		
	}

	/**
	 * State is persisted only on an unconditional destroy. saveAndExit performs the same steps
	 * itself and then calls this with false, so they are not repeated.
	 */
	protected void destroyApp(boolean unconditional) {
		log.debug("destroyApp(), unconditional=" + unconditional);
		try {
			if (store != null && unconditional) {
				log.debug("destroyApp(), save current state.");
				store.resumeConnections(); 
				store.storeImageStatus();
				store.removeConnectionFiles();
					
				// store connections
				store.saveConnections();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Required because the MIDlet is ending itself. Without it the application manager would
		// not know it has terminated.
		notifyDestroyed();
	}

	// Listener method for system events
	public void commandAction(Command command, Displayable displayable) {
		// This first block reacts to the option-list menu commands whatever the displayable is.
		// Execution then continues into the per-screen dispatch below.
		if (command == aboutCommand) {
			display.setCurrent(getMenuForm(11));
		} else if (command == termsCommand) {
			display.setCurrent(getMenuForm(12));
		} else if (command == helpCommand) {
			display.setCurrent(getMenuForm(14));
		} else if (command == exitCommand) {
			display.setCurrent(getMenuForm(13));
        }

		// Cancel on the loading screen ends the application at once, without saving connections.
		if (displayable == statusForm) {
            if (command == Commands.cancelCommand) {
                notifyDestroyed();
                return;
            }
        } else if (displayable == termsForm) {
            // Accepting stores the confirmation and shows the one-time notification form. Its OK
            // button then leads to showStartScreen.
            if (command == acceptCommand) {
                try {
					store.storeTermsConfirmed(true);
				} catch (Exception ioe) {
					log.debug("commandAction(), Exception: " + ioe);
				}
				display.setCurrent(getNotificationForm());
			} else if (command == Commands.exitCommand) {
				try {
					store.storeTermsConfirmed(false);
				} catch (Exception ioe) {
					log.debug("commandAction(), Exception: " + ioe);
				}
				saveAndExit();
			}
        } else if (displayable == notificationForm) {
        	// display start screen
			showStartScreen();		    
        } else if (displayable == registrationForm) {
            if (command == Commands.okCommand) {
                // The phone-number TextField is the first item appended in getRegistrationForm, so
                // it sits at index 0.
                String number = ((TextField) registrationForm.get(0))
					.getString();

				// format check: 
				// - number of digits
				// - has to contain the international country code
				// - only digits
				boolean validFormat = true;
				// Only length and five characters are checked. For example, "4477" fails (length
				// 4), "+447712345" fails on '+', and "447712345" passes.
				if (number.length() < 5) validFormat = false;
				else if (number.indexOf("+") !=  -1) validFormat = false;
				else if (number.indexOf("*") !=  -1) validFormat = false;
				else if (number.indexOf("p") !=  -1) validFormat = false;
				else if (number.indexOf("w") !=  -1) validFormat = false;
				else if (number.indexOf("#") !=  -1) validFormat = false;
	
				if (validFormat) {
					// Stored as not yet registered with a non-empty number. showStartScreen then
					// shows the waiting form and sends the registration SMS.
					store.storeRegistration(number, false, false);
					showStartScreen();
				} else {
					Alert alert = new Alert("",
							"Check your number format, for example 447712345)! Number must contain only digits.",
							null, AlertType.ERROR);
					// After the error alert is dismissed, the display returns to registrationForm
					// with the entered text intact.
					display.setCurrent(alert, registrationForm);
				}
            } else if (command == Commands.exitCommand) {
				saveAndExit();
			}
		} else if (displayable == waitingForm) {
            // cancel earlier registration
            store.storeRegistration("", false, false);
            // The number was cleared just above for both commands, so Retry makes showStartScreen
            // show the registration form again.
            if (command == retryCommand) {
                // restart starting process
				showStartScreen();
			} else if (command == Commands.exitCommand) {
				saveAndExit();
			}
		} else if (displayable == remainingForm) {
            // Yes resumes the restored uploads. No drops them and marks the images accordingly.
            // Both paths then re-enter the start screen routing.
            if (command == Commands.yesCommand) {
				store.resumeRestoredConnections();
                store.updateImageStatuses(true);
			} else if (command == noCommand){
				skipRemaining = true;
                store.clearConnections();
                store.updateImageStatuses(false);
			}
			showStartScreen();
		} else if (displayable == optionsList) {
            // The implicit List raises SELECT_COMMAND when an item is chosen. The two custom
            // select commands are accepted as well.
            if ((command == Commands.selectEndCommand) || (command == Commands.selectCommand) || (command == List.SELECT_COMMAND)) {
                int listIndex = optionsList.getSelectedIndex();
	
				// List indices follow the append order in getOptionsList: 0 print and post, 1
				// upload, 2 view album, 3 online help.
				if (listIndex == 0) { // post card
					// With no billing number configured, provider registration is not required for
					// postcards.
					if (store.isProviderRegistered() || 
							billingRegNumber.equals("")) {
						selectFlow(1);
					} else {
						// alert waiting for service
						Alert alert = new Alert(
								"Error",
								"Please wait until you are" +
								" registered by the service provider to access" +
								" this service. Please try this service again" +
								" later.", null, AlertType.CONFIRMATION);
						display.setCurrent(alert);
					}
				} else if (listIndex == 1) { // photo album
					selectFlow(2);
				} else if (listIndex == 2) { // view album
                    try {
						// platformRequest returns true when the MIDlet must exit before the
						// browser can open the URL, so state is saved and the app exits in that
						// case only.
						if (platformRequest(photoAlbumUrl)) saveAndExit();
					} catch (ConnectionNotFoundException cnfe) {
						log.error("commandAction(), ConnectionNotFoundException: " + cnfe);
						// Thrown when the device cannot handle the URL, so the user is told a
						// connection configuration is missing.
						showConfigurationRequired();
					}
				} else {
					try { // help option
						if (listIndex == 3) { 
							if (platformRequest(helpUrl)) {
	                            saveAndExit();
	                        }
						}
					} catch (ConnectionNotFoundException cnfe) {
						log.error("commandAction(), ConnectionNotFoundException: " + cnfe);
						showConfigurationRequired();
					}
				}
			}
		} else if (displayable == menuForm) {
            if(command == Commands.backCommand) {
                // Back acts only on the about, terms and help menus. The exit menu (13) has Yes
                // and No commands instead of Back.
                if ((menuId == 11) || (menuId == 12) || (menuId == 14)) {
					// return to main menu
                    showStartScreen();
                }
			} else if (command == Commands.noCommand) {
				// return to main menu
				showStartScreen();
			} else if (command == Commands.yesCommand) {
				// Yes on the exit confirmation saves pending connections and image state before
				// exiting.
				saveAndExit();
			}
		} else if (displayable == errorAlert) {
            // These commands come from the alerts built in startUpdate. Exit appears on both,
            // Retry only on the connection-problem alert.
            if (command == Commands.exitCommand) {
                saveAndExit();
            } else if (command == resumeCommand) {
                // The screen is restored before connections resume.
                display.setCurrent(previousScreen);
                store.resumeConnections();
            } else if (command == retryCommand) {
                // Runs on its own thread so the wait loop does not block the event thread while
                // the loading screen becomes current.
                new Thread() {
                    public void run() {
                        // display loading screen with indeterminate gauge
                        showLoadingScreen();
                        
                        // wait until the loading screen is displayed
                        while (display.getCurrent() != statusForm) {
                            // Polls every 200 ms until the display reports statusForm as current,
                            // then routes to the start screen without re-running the update.
                            synchronized(this) {
                                try {
                                    this.wait(200);
                                } catch (InterruptedException ie) {}
                            }
                        }

                        // getMidlet is needed because inside the anonymous Thread, this refers to
                        // the thread object.
                        getMidlet().showStartScreen();
                    }
                }.start();
                // Returns at once; the routing continues on the new thread.
                return;
			}
        } else if (displayable == alertForm) {
			if (command == Commands.exitCommand) {
				// The form title tells which alert is shown. The permission forms exit without
				// saving, and may appear before the model exists.
				if (alertForm.getTitle().equals("Permission required")) 
					notifyDestroyed();
				else if (alertForm.getTitle().equals("Sending problem")) {
					// A failed registration SMS clears the stored number, so the next start asks
					// for the number again.
					store.storeRegistration("", false, false);
					notifyDestroyed();
				} else {
					saveAndExit();
				}
			} else if (command == resumeCommand) {
				// Resume belongs to the connection-failure form, which saved previousScreen when
				// it was built.
				display.setCurrent(previousScreen);
				store.resumeConnections();
			}
        }
    }

	// Listener method for state change events
	public void onEvent(String eventKey, Object data) {
		// Events arrive from the model through StateListener after addListener in startApp.
		if (eventKey.equals("self_registered")) {
			// The virtual contact named "DO_NOT_DELETE" is the one startApp looks up to decide
			// whether the registration must be reset.
			store.storeRegistration((String) data, true, false);
			// write unique virtual contact
			Address cntInfo = new Address();
			// The name must match the lookup in startApp exactly.
			cntInfo.setName("DO_NOT_DELETE");
			store.addContact(cntInfo, true);
			// The billing SMS is sent on a separate thread so the event handler can move on to the
			// start screen without waiting for the send.
			if (!billingRegNumber.equals("")) {
				new Thread() {
					public void run() {
						store.sendRegistrationSms(billingRegNumber);
					}
				}.start();
			}
			showStartScreen();
		} else if (eventKey.equals("provider_registered")) {
			// Keeps the stored number and user registration flag, and sets only the
			// provider-registered flag to true.
			store.storeRegistration(
					store.getMsisdn(),
					store.isRegistered(),
					true);
			Alert alert = new Alert("Confirmation",
					"You are now registered by your service provider and can access all services.",
					null, AlertType.CONFIRMATION);
			display.setCurrent(alert);
		} else if (eventKey.equals("alert")) {
			String text = (String) data;
			Alert alert = new Alert("Error", text, null, AlertType.ERROR);
			display.setCurrent(alert);
        } else if (eventKey.equals("connection_failure")) {        
        	// The log text names update(), but this branch handles the connection_failure event.
        	log.debug("update(), show connection failure alert.");
            alertForm = new Form("Error");
            alertForm.append("Connection problems. Please check general"
                    + " connection settings or resume establishing a connection"
                    + " if signal is low."
                    + " If you exit all remaining images will be saved and can be resumed when restarting the application.");
            alertForm.addCommand(resumeCommand);
            alertForm.addCommand(Commands.exitCommand);
            alertForm.setCommandListener(this);
            // Captured before switching, so Resume returns to whatever screen was interrupted.
            previousScreen = display.getCurrent();
            display.setCurrent(alertForm);
	   } else if (eventKey.equals("denied_data_alert")) {
            alertForm = new Form("Permission required");
			alertForm.append((String) data);
			alertForm.addCommand(Commands.exitCommand);
			alertForm.setCommandListener(this);
			display.setCurrent(alertForm);
			// Set after the form is shown. startApp checks this flag after restoreConnections and
			// again before showing the start screen.
			permissionDenied = true;
		} else if (eventKey.equals("denied_mm_alert")) {
			// Unlike the data alert, this event does not set permissionDenied, so startup may
			// still go on to the start screen.
			alertForm = new Form("Permission required");
			alertForm.append((String) data);
			alertForm.addCommand(Commands.exitCommand);
			alertForm.setCommandListener(this);
			display.setCurrent(alertForm);
		} else if (eventKey.equals("denied_sms")) {
			// commandAction matches this exact title to clear the registration on Exit.
			alertForm = new Form("Sending problem");
			alertForm.append("Application was not able to send a SMS. Please"
					+ " exit and change your settings to allow sending a SMS"
					+ " or try again later if connection signal is low.");
			alertForm.addCommand(Commands.exitCommand);
			alertForm.setCommandListener(this);
			display.setCurrent(alertForm);
		} 
	}

	/**
	 * Without required registration, a null or empty number is replaced by defaultMobileNumber and
	 * marked registered, so the registration branches below are skipped.
	 */
	public void showStartScreen() {
		if (!getAppProperty("registration_required").equals("true")) {
			if (store.getMsisdn() == null) {
				store.storeRegistration(defaultMobileNumber, true, false);
			} else if (store.getMsisdn().equals("")) {
				store.storeRegistration(defaultMobileNumber, true, false);
			}
		}
        
        // Declared final because the SMS thread below captures the number.
        final String mobileNumber = store.getMsisdn();
		final boolean registered = store.isRegistered();
		final boolean confirmed = store.isTermsConfirmed();

		log.debug("init(), mobileNumber=" + mobileNumber);
		log.debug("init(), isRegistered=" + registered);
		log.debug("init(), confirmed=" + confirmed);

		// decide which screen should be displayed

		if (!confirmed) { // terms & conditions not accepted
			display.setCurrent(getTermsForm());
		} else if (!registered && (mobileNumber == null)) {
			// not registered and no number entered yet
            // display form for mobile number
            display.setCurrent(getRegistrationForm());
		} else if (!registered && (mobileNumber != null)) {
			if (mobileNumber.equals("")) {
				// not registered by user yet or earlier process cancelled
            	display.setCurrent(getRegistrationForm());
			} else {
	            // display waiting form, allow user to retry
	            display.setCurrent(getWaitingForm());
	            
	            // The registration is stored again as unconfirmed before the SMS is resent on a
	            // background thread.
	            store.storeRegistration(mobileNumber, false, false);

				// send registration again with the local port appended
	            new Thread() {
		        	public void run() {
						store.sendRegistrationSms(
					            mobileNumber + localRegPort);
		        	}
	            }.start();		
			}
		} else if ((store.getRestoredConnectionCount() > 0) && !skipRemaining) {
			// ask whether the remaining images should be sent
			display.setCurrent(getRemainingForm());
        } else if (preselectedState != 0) {
            // A preselected flow skips the option list. selectFlow then takes over the screen.
            selectFlow(preselectedState);
        } else {
			// no pending connections or processing skipped
			display.setCurrent(getOptionsList());
		}
	}
	
	// 1 = postcard flow, 2 = photo album flow
	private void selectFlow(int flow)	{
        // Flow 0 leads back to showStartScreen, which only ends in the option list while
        // preselectedState itself is 0.
        switch (flow) {
        case 0:
            showStartScreen();
            break;
        case 1:
            // Resets the other flow before entering this one, so only one flow holds active state.
            // Both flow objects are created lazily once and then reused.
            if (albumFlow != null) {
                albumFlow.reset();
            }
            
            if (postcardFlow == null) {
                postcardFlow = new PostcardFlow("Postcards", this, store);
            }
            // The number is a state code that PostcardFlow interprets.
            postcardFlow.setState(20);
            break;
        case 2:
            if (postcardFlow != null) {
                postcardFlow.resetSourceTask();
            }
            
            if (albumFlow == null) {
                albumFlow = new PhotoalbumController(this, store);
            }
            // The number is a state code that PhotoalbumController interprets.
            albumFlow.setState(11);
            break;
        }
        // Updated after the switch, so pauseApp sees the flow just entered.
        currentFlow = flow;	
	}

	/**
	 * Persists in the same order as an unconditional destroyApp: resume connections, store image
	 * status, remove connection files, then save connections.
	 */
	private void saveAndExit()	{
		try {
			if (store != null) {
				store.resumeConnections();
                store.storeImageStatus();
                store.removeConnectionFiles();
					
			store.saveConnections();			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Passing false stops destroyApp from repeating the persistence steps. It still calls
		// notifyDestroyed.
		destroyApp(false);
	}
	
	/**
	 * Lets anonymous inner classes reach this MIDlet, since inside them this means the inner
	 * object.
	 */
	public PixotaMIDlet getMidlet() {
		return this;
	}

	// helper methods for GUI updates
	public void showCameraDenied() {
		// The title differs from "Permission required", so Exit from this form goes through
		// saveAndExit.
		alertForm = new Form("Permission denied");
		alertForm.append("Permission denied to access camera."
				+ " Please exit and change your settings"
				+ " to allow accessing the camera.");
		alertForm.addCommand(Commands.exitCommand);
		alertForm.setCommandListener(this);
		display.setCurrent(alertForm);
	}
	
	/**
	 * True for either preselected flow (1 or 2).
	 */
	protected boolean isPreselected() {
		if (preselectedState == 0) return false;
		else return true;
	}

	/**
	 * The flags are reset before the thread starts, so a waiter sees updateFinished only for this
	 * run.
	 */
	private void startUpdate() {
		updateSucceeded = false;
		updateFinished = false;
		new Thread() {
	        	
			// The result of serverUpdate becomes updateSucceeded. startApp reads it after
			// updateFinished turns true.
			public void run() {
				// statusForm.get(1) needs statusForm to exist with the gauge at index 1, so the
				// callers show the loading screen first.
				try {
					// show status
					statusForm.get(1).setLabel("  Searching updates...");

					// check for updates
					updateSucceeded = store.serverUpdate();
					// Labels are written into the gauge at index 1 of statusForm.
					if (updateSucceeded) {
						statusForm.get(1).setLabel("   Update completed");
					} else {
						statusForm.get(1).setLabel("      No updates");
					}
				} catch (SecurityException se) {
					log.error("startUpdate(), SecurityException: "
									+ se);
					// In a push-triggered start nobody is at the screen, so the application ends
					// without showing an alert.
					if (pushTriggered) {
						notifyDestroyed();
					} else {
						errorAlert = new Alert(
								"Error",
								"Update not possible due to missing internet"
										+ " connection permission. Please check"
										+ " the permission settings for the"
										+ " application.", null,
								AlertType.ERROR);
						// The default dismiss command is removed so the alert stays until Exit is
						// chosen. Exit is the only choice offered for a permission problem.
						errorAlert
								.removeCommand(Alert.DISMISS_COMMAND);
						errorAlert.addCommand(
								Commands.exitCommand);
						errorAlert.setCommandListener(
								getMidlet());
						display.setCurrent(
								errorAlert);
					}
				} catch (IOException ioe) {
					log.error("startUpdate(), IOException: " + ioe);
					// Connection problems offer Retry as well. commandAction's Retry handler shows
					// the loading screen and routes to the start screen.
					if (pushTriggered) {
						notifyDestroyed();
					} else {
						errorAlert = new Alert(
								"Error",
								"Update not possible due to connection"
										+ " problems. Please confirm to retry"
										+ " update.", null,
								AlertType.ERROR);
						errorAlert
								.removeCommand(Alert.DISMISS_COMMAND);
						errorAlert.addCommand(
								retryCommand);
						errorAlert.addCommand(
								Commands.exitCommand);
						errorAlert.setCommandListener(
								getMidlet());
						display.setCurrent(
								errorAlert);
					}
				} catch (RecordStoreException rse) {
					// Record store and XML parse failures are only logged. The label keeps
					// "Searching updates..." and updateSucceeded stays false.
					log.error("startUpdate(), RecordStoreException: " + rse);
				} catch (XmlPullParserException xppe) {
					log.error("startUpdate(), XmlPullParserException: " + xppe);
				}
				// Reached after the try block and after each caught exception, which ends
				// startApp's polling loop.
				updateFinished = true;
			}
        }.start();
	}
	
	// GUI methods
	
	private Form getTermsForm() {
		// Built once and cached. The terms text is read from the store only on the first build.
		if (termsForm == null) {
			termsForm = new Form("Terms & Conditions");
			termsForm.addCommand(acceptCommand);
			termsForm.addCommand(Commands.exitCommand);
			termsForm.setCommandListener(this);
			termsForm.append(new StringItem("", store.getTerms()));
		}
		return termsForm;
	}

	private Form getNotificationForm() {
		if (notificationForm == null) {
			// Its only command is OK, and commandAction sends any command from this form to
			// showStartScreen.
			notificationForm = new Form("Notification");
			notificationForm.addCommand(Commands.okCommand);
			notificationForm.setCommandListener(this);
			notificationForm.append(new StringItem("",
					"In both options 'Print and Post' and 'Upload to album' "
					+ "preview images are loaded for image selection. Loading"
					+ " may take several minutes and is indicated by a small"
					+ " sandclock icon.\n"));
		}
		return notificationForm;
	}

	private Form getRegistrationForm() {
		// The TextField is appended first so commandAction can read it at index 0. It allows up to
		// 20 characters with the PHONENUMBER constraint.
		if (registrationForm == null) {
			registrationForm = new Form("Registration");
			registrationForm.addCommand(Commands.okCommand);
			registrationForm.addCommand(Commands.exitCommand);
			registrationForm.setCommandListener(this);
			registrationForm.append(new TextField("Your number: +...", "", 20,
					TextField.PHONENUMBER));
			registrationForm.append("Please type in your internationalized"
					+ " mobile phone number, for example: 4477123456. The"
					+ " application needs to send registration SMS for"
					+ " activation.");
		}
		return registrationForm;
	}

	private Form getWaitingForm() {
		if (waitingForm == null) {
			waitingForm = new Form("Registration");
			// An indefinite, continuously running gauge shows activity with no end point, since
			// the registration reply time is unknown.
			Gauge gauge = new Gauge(
					"Waiting for registration."
							+ " Please retry with the correct number"
							+ " if process takes more than a few seconds",
					false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
			waitingForm.addCommand(retryCommand);
			waitingForm.addCommand(Commands.exitCommand);
			waitingForm.setCommandListener(this);
			waitingForm.append(gauge);
		}
		return waitingForm;
	}

	private Form getRemainingForm() {
		if (remainingForm == null) {
			// Yes uses Commands.yesCommand but No uses this class's own noCommand, matching the
			// checks in commandAction.
			remainingForm = new Form("Remaining images");
			remainingForm.addCommand(Commands.yesCommand);
			remainingForm.addCommand(noCommand);
			remainingForm.setCommandListener(this);
			remainingForm.append(new StringItem("",
					"There are images remaining. Would you like to send now?"));
		}
		return remainingForm;
	}

	private List getOptionsList() {
		if (optionsList == null) {
			// IMPLICIT makes selecting an item fire List.SELECT_COMMAND, which commandAction
			// handles.
			optionsList = new List("Select Option", List.IMPLICIT);
			optionsList.addCommand(aboutCommand);
			optionsList.addCommand(termsCommand);
			optionsList.addCommand(helpCommand);
			optionsList.addCommand(exitCommand);
			optionsList.setCommandListener(this);
			// icons to the options
			Image printAndPostImg = null;
			Image photoalbumImg = null;
			Image viewImg = null;
			Image helpImg = null;
			// If one image fails to load, those after it in this order stay null. List.append
			// accepts a null image and shows text only.
			try {
				printAndPostImg = Image.createImage("/printandpost_unfocused.png");
				photoalbumImg = Image.createImage("/upload_unfocused.png");
				helpImg = Image.createImage("/onlinehelp_unfocused.png");
				viewImg = Image.createImage("/viewalbum_unfocused.png");
			} catch (IOException ioe) {
				log.error("Constructor(), IOException: " + ioe);
			}

			// The append order fixes the indices 0 to 3 that commandAction branches on, so
			// reordering these lines changes which action each item runs.
			optionsList.append("Print and post", printAndPostImg);
			optionsList.append("Upload photos", photoalbumImg);
			optionsList.append("View album", viewImg);
			optionsList.append("Online help", helpImg);
		}
		return optionsList;
	}
	
	private Form getMenuForm(int id) {
        // A new form is built on each call and replaces menuForm, and the id is recorded for the
        // Back handling in commandAction.
        menuForm = new Form("Application Menu");
		menuId = id;
     	if (id == 11) {
            menuForm.addCommand(Commands.backCommand);
            menuForm.append(new StringItem("About", aboutText));
		} else if (id == 12) {
            menuForm.addCommand(Commands.backCommand);
            menuForm.append(new StringItem("Terms and conditions",
						store.getTerms()));
		} else if (id == 14) {
            menuForm.addCommand(Commands.backCommand);
            menuForm.append(new StringItem("Help",		
				"\nExamplesoft's Photography application powered by PixOTA (TM)"
				+ " provides several user features: You can seamlessly transfer"
				+ " your photos to an online photoalbum, view all your online"
				+ " photos via the wap browser, and directly order printed"
				+ " products such as postcards.\nPrint and Post service:\nFrom"
				+ " the 'Print and Post' option you can pick a product, add a"
				+ " photo and send that as a printed product eg postcards or"
				+ " stickers. You will be charged for these items by Premium"
				+ " SMS  and it will appear on your phone bill.\nUpload to"
				+ " album service:\nFrom the 'Upload to album' option you can"
				+ " pick a photo and upload it to an online photoalbum.\nIn"
				+ " both options 'Print and Post' and 'Upload to album' preview"
				+ " images are loaded forimage selection. Please give photos"
				+ " time to load. Loading may take several minutes and is"
				+ " indicated by a small sandclock icon.\nFrom the 'View album'"
				+ " option you can view your online photos on the wap browser"
				+ " and also share or print your photos. The Photography"
				+ " application may exit to open the wap browser depending on"
				+ " whether your phone supports multitasking.\nOnline help"
				+ " service:\nFrom the 'Online help' option you can view more"
				+ " help information on the wap browser. The Photography"
				+ " application may exit to open the wap browser depending on"
				+ " whether your phone supports"
				+ " multitasking.\nFind more information about the use of the"
				+ " service in the main option menu under 'Terms &"
				+ " Conditions'.\n"));
     	} else if (id == 13) {
			// Pending uploads are counted so the user is warned before exiting. For example, 3
			// gives "There is/are 3 image/s to send!".
			int imgCount = store.getConnectionQueue()
					.getConnectionCount();
	        menuForm.addCommand(Commands.yesCommand);
			menuForm.addCommand(Commands.noCommand);
            if (imgCount == 0) {
				menuForm.append(new StringItem("", "Do you really want to"
						+ " exit?"));
			} else {
				menuForm.append(new StringItem("", "Do you really want to"
						+ " exit? There is/are " + imgCount + " image/s to send!"));
             }
        }
	    // Every menu variant shares this listener, and commandAction matches it through the
	    // menuForm field.
	    menuForm.setCommandListener(this);
        return menuForm;
    }

	// display loading dialog with gauge as indicator
	private void showLoadingScreen() {
		String text = "Loading Photography\npowered by PixOTA (TM)";
		// The spacer sits at index 0 and the gauge at index 1, and startUpdate depends on that
		// index.
		if (statusForm == null) {
			Gauge gauge = new Gauge(text, false, Gauge.INDEFINITE,
					Gauge.CONTINUOUS_RUNNING);
			statusForm = new Form("Status");
			statusForm
					.append(new Spacer(10, statusForm.getHeight() / 2 - 20));
			statusForm.append(gauge);
			statusForm.setCommandListener(this);
		} else {
			// update label
			statusForm.set(1, new Gauge(text, false, Gauge.INDEFINITE,
					Gauge.CONTINUOUS_RUNNING));
		}
		display.setCurrent(statusForm);
	}

	/**
	 * Can run before the model exists. Its title makes Exit call notifyDestroyed directly, so no
	 * store access happens.
	 */
	private void showPermissionRequired() {
		alertForm = new Form("Permission required");
		String text = "Not all required permissions are granted."
				+ " Please follow the instructions to change the permission settings of your phone:\n";

		// Only an exact match with sonyManufacturer selects the first instruction set. Any other
		// value, including an empty one, gets the second.
		if (phoneManufacturer.equals(sonyManufacturer)) {
			text = text
					+ "1. Exit application.\n"
					+ "2. Cursor on 'Photography'."
					+ "Press right softbutton 'More' for 'Permissions'\n"
					+ "3. Set the following permissions to 'Never ask':\n"
					+ "\t- Internet access\n" + "\t- Multimedia\n"
					+ "\t- Read user data\n" + "\t- Write user data\n";
		} else {
			text = text
					+ "1. Exit application.\n"
					+ "2. Cursor on 'Photography' > Press left softbutton"
					+ " for 'Options' > Select 'Application Access'\n"
					+ "3. Set the following permissions to 'Always allowed':\n"
					+ "   - Communication > Network access\n"
					+ "   - Phone access > Read user data\n"
					+ "   - Phone access > Add and edit data\n"
					+ "   - Phone access > Multimedia recording (optional)";
		}
		alertForm.append(text);
		alertForm.addCommand(Commands.exitCommand);
		alertForm.setCommandListener(this);
		display.setCurrent(alertForm);
	}
	
	private void showConfigurationRequired() {
		// Shown when platformRequest cannot handle a URL. Exit from this form goes through
		// saveAndExit because its title matches neither special case.
		alertForm = new Form("Configuration required");
		alertForm.append("Data connection configuration was not found."
				+ " Please request your phone manufacturer for data connection"
				+ " configuration details.");
		alertForm.addCommand(Commands.exitCommand);
		alertForm.setCommandListener(this);
		display.setCurrent(alertForm);
	}
}
