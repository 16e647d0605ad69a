package com.bratatra.pixota.ui;

import com.bratatra.pixota.model.ModelFacade;
import com.bratatra.pixota.model.StateListener;
import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Spacer;

public final class PhotoalbumController implements StateListener, 
        Controller, CommandListener {
    
    private ModelFacade model;
    private PixotaMIDlet midlet;
    private Display display;
    private int state;
    private String selectedFile;

    private final Command skipCommand = new Command("Skip Preview", Command.SCREEN, 0);
    private Form statusForm;
    private PicturePreviewCanvas previewPane;
    private AbstractImageBrowser worker;

    // Logger instance
    private Logger logger;
    
    public PhotoalbumController(PixotaMIDlet midlet, ModelFacade model) {
        this.model = model;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        logger = Logger.getLogger("PhotoalbumController");
        logger.setConfig(LogConfig.level);
        previewPane = new PicturePreviewCanvas(this);
    }

    // *********************************************************
    // Implemented methods from CommandListener
    // *********************************************************
    public void commandAction(Command c, Displayable d) {
        // Only the status form's Skip command is handled here; all other commands are ignored.
        if (d == statusForm) {
            if (c == skipCommand) {
                // Skipping runs on its own thread so the event callback returns at once.
                new Thread() {
                    public void run() {
                        previewPane.skipLoading();
                    }
                }.start();
            }
            
        }
    }

    // *********************************************************
    // Implemented methods from StateListener
    // *********************************************************
    /**
     * Forwards model events to the image browser.
     * @param event the event name, or the image name
     * @param data progress strings or an Integer code
     */
    public void onEvent(String event, Object data) {
        // Events that arrive before the browser is created, or after reset, are dropped.
        if (worker == null)
            return;
        if (worker instanceof ImageBrowser) {
            ImageBrowser browser = (ImageBrowser) worker;
            if (event.equals("photoalbum_progress")) {
                // The progress payload is a String array whose second entry is the upload's
                // percentage; a non-numeric entry throws NumberFormatException.
                String[] progressData = (String[]) data;
                int progress = Integer.parseInt(progressData[1]);
                browser.setProgress(progress);
                return;
            }
            if (data instanceof Integer) {
                int status = ((Integer) data).intValue();
                // For Integer payloads the event string carries the image name; status 22 marks
                // an image being sent, 23 a sent image and 20 a failed one. Other codes are
                // ignored.
                if (status == 22) {
                    browser.setImageProgress(event);
                } else if (status == 23) {
                    browser.setImageUploaded(event);
                } else if (status == 20) {
                    browser.setImageFailed(event);
                }
            }
        }
    }
    
    /**
     * Switches state: 11 starts the album browser, 12 previews the
     * selected picture.
     */
    public void setState(int state) {
        switch(state) {
            case 11:
                logger.debug("INIT_STATE");
                model.addListener(this);
                // The browser is created once and reused; reset() clears it so the next state 11
                // builds a new one.
                if (worker == null) {
                    worker = ScreenFactory.create(this);
                }
                // Each state 11 starts a new thread on the same browser, even when one is already
                // running.
                new Thread(worker).start();
                break;
            case 12:
                logger.debug("PREVIEW_PICTURE");
                // The status form is shown and the picture loaded off the caller's thread, since
                // loading may block.
                new Thread() {
                    public void run() {
                        display.setCurrent(getStatusFormFor(true));
                        previewPane.loadPicture(getSelectedFile());
                    }
                }.start();
                break;
        }
        // Any state number is recorded, including ones the switch ignores.
        this.state = state;
    }

    // *********************************************************
    // Implemented methods from Controller
    // *********************************************************
    /**
     * Shows the displayable.
     */
    public void showDisplayable(final Displayable disp) {
        display.setCurrent(disp);
    }
    
    public int getScreenId() {
        return 2;
    }
    
    public PixotaMIDlet getMIDlet() {
        return midlet;
    }
    
    public ModelFacade getModel() {
        return model;
    }
    
    public int getFlags() {
        return 0;
    }

    // *********************************************************
    // Class methods that don't belong to interfaces
    // *********************************************************
    public void markImage(String photoFullPath) {
        model.addPhotoalbumImage(photoFullPath);
    }

    public void unmarkImage(String photoFullPath) {
        model.removePhotoalbumImage(photoFullPath);
    }

    public void reloadModel() {
        model.uploadAlbumImages();
    }

    public int getState() {
        return state;
    }

    public Hashtable getAlbumData() {
        return model.getImageStatus();
    }

    protected void reset() {
        this.worker = null;
    }

    public void setSelectedFile(String newSelection) {
        this.selectedFile = newSelection;
        logger.debug("setImage(), _selectedFile=" + selectedFile);
    }
    
    private String getSelectedFile() {
        return this.selectedFile;
    }
    
    private Form getStatusForm() {
        // The gauge is non-interactive and indefinite; it only signals loading.
        // The form is built once and reused, so skipCommand and the listener are attached only
        // once.
        if (statusForm == null) {
            Gauge gauge = new Gauge(" Loading...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            statusForm = new Form("Status");
            // The spacer pushes the gauge near mid-height; its height depends on the form's height
            // when it is first built.
            statusForm.append(new Spacer(10, statusForm.getHeight() / 2 - 20));
            statusForm.append(gauge);
            statusForm.addCommand(skipCommand);
            statusForm.setCommandListener(this);
        } 
        return statusForm;
    }
    
    private Form getStatusFormFor(boolean finalLink) {
        // The flag is ignored; every caller gets the same form.
        return getStatusForm();        
    }
    
}
