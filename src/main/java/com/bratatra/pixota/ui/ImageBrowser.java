package com.bratatra.pixota.ui;

import com.bratatra.pixota.model.ModelFacade;
import com.bratatra.pixota.model.ThumbnailExtractor;
import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * This class provides an image browsing service capable of uploading the image files to the server.  
 */
public final class ImageBrowser extends AbstractImageBrowser implements CommandListener {

    /** This command mark/unmark an image for upload */
    protected final Command unmarkCommand = new Command("Un/Mark", Command.ITEM , 0);
    
    /** This command upload an image to the server */
    protected final Command uploadCommand = new Command("Upload", Command.ITEM , 1);

    /** This command marks all images for upload */
    protected final Command markAllCommand = new Command("Mark all", Command.ITEM, 2);
    
    /** This command unmarks all marked images */
    protected final Command unmarkAllCommand = new Command("Unmark all", Command.ITEM, 3);

    /** This command shows a preview of the image in a new screen */
    protected final Command previewCommand = new Command("Preview", Command.ITEM , 4);

    /** The form which shows the state of the upload progress during editing */
    private volatile Form uploadForm;
    
    /** An image symbolizing a failure in sending */
    private Image failIcon;
    
    /** An image symbolizing that the file was chosen for upload */
    private Image tickIcon;
    
    /** An image symbolizing that the file is being uploaded */
    private Image sendingIcon ;
    
    /** An image symbolizing that the file has been uploaded successfully */
    private Image sentIcon;

    /**
     * Creates a new instance of ImageBrowser. Needs an instance of the
     * controller and sets up a logger and loads the icons.
     * 
     *  @param controller the controller which cales the ImageBrowser
     */
    public ImageBrowser(final Controller controller) {
        // Icons that fail to load stay null. overlayStatusIcon would then draw a null image for
        // that status.
        super(controller);
        this.logger = Logger.getLogger("PhotoalbumImageBrowser");
        this.logger.setLevel(LogConfig.DEFAULT_LEVEL);
        
        try {
            this.failIcon = Image.createImage("/sent_fail.png");
        } catch (IOException e) {
        }
        
        try {
            this.tickIcon = Image.createImage("/tick.PNG");
        } catch (IOException e) {
        }
        
        try {
            this.sendingIcon = Image.createImage("/sending.PNG");
        } catch (IOException e) {
        }
        
        try {
            this.sentIcon = Image.createImage("/sent.PNG");
        } catch (IOException e) {
        }
    }

    /**
     * Draws a decorator on top of the image. The nature of the decorator is
     * determined by the state of the files in the photoalbum.
     * 
     * @param thumbnail The thumbnail image
     * @param url The URL of this file
     * 
     * @return The image with the decorator drawn on top of it
     */
    public final Image frameImage(final Image thumbnail, final String url) {
        // Album values are Vectors whose first element is the Integer status code read by
        // overlayStatusIcon.
        final Hashtable albumData = ((PhotoalbumController) super.context).getAlbumData();
        if (albumData.containsKey(url)) {
            final Vector photo = (Vector) albumData.get(url);
            final int status = ((Integer) photo.elementAt(0)).intValue();
            return overlayStatusIcon(thumbnail, status);
        } else {
            return thumbnail;
        }
    }

    /**
     * Returns the default image for the file in the current directory,
     * decorated with its status icon if the file is in the photoalbum.
     */
    public final Image getThumbnail(final String url) {

        // Unlike frameImage and getPlaceholder, this takes a bare file name and builds the file
        // URL from the current path.
        final String photoURL = "file:///" + super.currentPath + url;
        final Hashtable albumData = ((PhotoalbumController) super.context).getAlbumData();

        Image thumbnailImage = super.defaultImage;

        if (albumData.containsKey(photoURL)) {
            final Vector photo = (Vector) albumData.get(photoURL);
            final int status = ((Integer) photo.elementAt(0)).intValue();
            thumbnailImage = overlayStatusIcon(super.defaultImage, status);
        }
        return thumbnailImage;
    }
    
    /**
     * Returns the wait icon, decorated with the status icon of the file
     * if the file is in the photoalbum.
     */
    public final Image getPlaceholder(final String url) {
       
        final Hashtable albumData = ((PhotoalbumController) super.context).getAlbumData();

        Image placeholder = super.waitIcon;

        if (albumData.containsKey(url)) {
            final Vector photo = (Vector) albumData.get(url);
            final int status = ((Integer) photo.elementAt(0)).intValue();
            placeholder = overlayStatusIcon(super.waitIcon, status);
        }
        return placeholder;
    }
    
    /**
     * Prepares the view. This method is called before the view is shown on the
     * display. Adds the commands to the UI.
     */
    public final void prepareView() {
        super.thumbnailList.addCommand(unmarkCommand);
        super.thumbnailList.addCommand(uploadCommand);
        super.thumbnailList.addCommand(markAllCommand);
        super.thumbnailList.addCommand(unmarkAllCommand);
        super.thumbnailList.addCommand(previewCommand);
        super.thumbnailList.addCommand(super.imageViewCommand);
    }

    /**
     * Handles UI events, such as button selection (i.e. no selection, uploading
     * or browsing)
     * 
     * @param c The command which was invoked
     * @param d The Displayable where the command was activated
     */
    public final void commandAction(final Command c, final Displayable d) {
        // Work that touches the model or the list runs on new threads so the event handler returns
        // at once. super.commandAction still runs for every command at the end.
        if (d == super.thumbnailList) {
            if (c == unmarkCommand || c == List.SELECT_COMMAND) {
                // toggle the mark of an image, or enter/leave a folder
                new Thread() {
                    public void run() {
                        // The index is read when the thread runs, not when the key was pressed, so
                        // a fast selection change can act on a different item.
                        int selectedIdx = thumbnailList.getSelectedIndex();
                        // Names ending in "/" are folders and "UP" goes to the parent; both are
                        // skipped by every marking operation.
                        String name = (thumbnailList.getItem(selectedIdx).getName());
                        // enter/leave directory
                        if (name.endsWith("/") || name.equals("UP")) {
                            if (imageLoader != null) {
                                stopImageLoader();
                            }
                            // Entering a folder resets paging and stops the loader first, so
                            // thumbnails of the old folder are not written into the new list.
                            pageIndex = 0;
                            changeDirectory(name);
                            showDirectory();
                        } else {
                            // retrieve the selected URL
                            String photoURL = "file:///" + currentPath + name;
                            final Hashtable albumData = context.getModel().getImageStatus();
                            Vector photo = (Vector) albumData.get(photoURL);
                            PhotoItem item = thumbnailList.getItem(selectedIdx);
                            // image not yet marked for upload
                            if (photo == null) {
                                // get thumbnail off the current item
                                Image thumbnail = item.getThumbnail();
                                // and put a marked thumbnail on the item
                                item.setThumbnail(overlayStatusIcon(thumbnail, 21));
                                // update screen
                                thumbnailList.setItem(selectedIdx, item);
                                // and mark image in photoalbum
                                ((PhotoalbumController) context).markImage(photoURL);
                            } else {
                                // Only status 21 unmarks. Any other status (failed, sending, sent)
                                // is marked again, which is how a failed or sent image gets queued
                                // for a new upload.
                                int status = ((Integer) photo.elementAt(0)).intValue();
                                // image already marked for upload
                                if (status == 21) {
                                    // show the original picture instead of the unmarked thumbnail
                                    item.setThumbnail(loadImageIcon(photoURL));
                                    // update screen
                                    thumbnailList.setItem(selectedIdx, item);
                                    // and unmark photo in photoalbum
                                    ((PhotoalbumController) context).unmarkImage(photoURL);
                                } else {
                                    // toggle marked thumbnail/unmarked thumbnail 
                                    Image thumbnail = item.getThumbnail();
                                    // Overlays are drawn onto the current thumbnail, so the old
                                    // status icon stays under the tick.
                                    item.setThumbnail(overlayStatusIcon(thumbnail, 21));
                                    thumbnailList.setItem(selectedIdx, item);
                                    // and set the photo to marked in photoalbum
                                    context.getModel().updateImageStatus(photoURL, 21);
                                }
                            }
                        }                    }
                }.start();
                
            } else if (c == markAllCommand) {
            	
        		// The time consuming read input must not be inside the event
        		// handler to prevent blocking the autorepeat.
                new Thread(new Runnable() {
        			public void run()  {
        	            // Already known entries, whatever their status, are left as they are; only
        	            // files not yet in the album are marked.
        	            final Hashtable albumData = context.getModel().getImageStatus();        	            
        	            int size = thumbnailList.getItemCount();
        	            for (int i=0; i<size; ++i) {
        	   	            String name = thumbnailList.getItem(i).getName();
        		            if (name.endsWith("/") || name.equals("UP")) {
        	                	continue;
        	                }
        		            String photoURL = "file:///" + currentPath + name;  
        		            Vector photo = (Vector) albumData.get(photoURL);              
        		            if (photo == null) {
        		                // get thumbnail off the current item
        		                PhotoItem item = thumbnailList.getItem(i);
        		                Image thumbnail = item.getThumbnail();
        		                // and put a marked thumbnail on the item
        		                item.setThumbnail(overlayStatusIcon(thumbnail, 21));
        		                // update screen
        		                thumbnailList.setItem(i, item);
        		                // and mark image in photoalbum
        		                ((PhotoalbumController) context).markImage(photoURL);
        		            }         	            	
        	            }
        			}
                }).start();
                
            } else if (c == unmarkAllCommand) {    
        		// The time consuming read input must not be inside the event
        		// handler to prevent blocking the autorepeat.
                new Thread(new Runnable() {
        			public void run()  {
        	            // Only status 21 is cleared; failed, sending and sent entries keep their
        	            // state.
        	            final Hashtable albumData = context.getModel().getImageStatus();        	            
        	            int size = thumbnailList.getItemCount();
        	            for (int i=0; i<size; ++i) {
        	   	            String name = thumbnailList.getItem(i).getName();
        		            if (name.endsWith("/") || name.equals("UP")) {
        	                	continue;
        	                }
        		            String photoURL = "file:///" + currentPath + name;
        		            Vector photo = (Vector) albumData.get(photoURL);
        		            if (photo != null) { 
            		            int status = ((Integer) photo.elementAt(0)).intValue();
                                if (status == 21) {
                                    // get thumbnail off the current item
                                    PhotoItem item = thumbnailList.getItem(i);
                                    // and put the unmarked icon on the item
                                    item.setThumbnail(loadImageIcon(photoURL));
                                    // update screen
                                    thumbnailList.setItem(i, item);
                                    // and unmark photo in photoalbum
                                    ((PhotoalbumController) context).unmarkImage(photoURL);
                                }
        		            }
        	            }
        			}
                }).start();
                
            } else if (c == uploadCommand) {
                // create a new Thread since uploading would block the eventhandler
                // processing.
                new Thread(new Runnable() {
                    public void run() {
                        // create a new Form with progressbars for the UI
                        uploadForm = createUploadForm();
                        // now get all the files which should be uploaded from the model
                        final Hashtable albumData = context.getModel().getImageStatus();
                        Enumeration e = albumData.keys();
                        while (e.hasMoreElements()) {
                            String key = (String) e.nextElement();
                            Vector data = (Vector) albumData.get(key);
                            // Marked (21), failed (20) and in-progress (22) entries each get a
                            // gauge; sent (23) and 24 do not. The gauges follow hashtable key
                            // order, and setImageUploaded removes them from the front, so a label may
                            // name a different file.
                            int status = ((Integer) data.elementAt(0)).intValue();
                            // selected files should only be selected photos ready for upload and not yet uploaded ones
                            if (status == 21
                            || status == 20
                            || status == 22) {                                
                                int idx = key.lastIndexOf('/');
                                // The gauge label is the file name, then a space, then the
                                // percentage. setProgress keeps the text before the first
                                // space, so a file name containing a space loses its tail.
                                String name = key.substring(idx + 1, key.length());
                                uploadForm.append(new Gauge(name + " " + "0%",
                                                                false,
                                                                100,
                                                                0));
                            }                
                        }
                        // The form is shown only when at least one gauge was added; reloadModel
                        // runs in either case.
                        if (uploadForm.size() > 0) {
                            Display.getDisplay(context.getMIDlet()).setCurrent(uploadForm);
                        }
                      
                    	((PhotoalbumController) context).reloadModel();
                    }
                }).start();
                
            } else if (c == previewCommand) {
                if (imageLoader != null) {
                    stopImageLoader();
                }
                int selectedIndex = thumbnailList.getSelectedIndex();
                String name = (thumbnailList.getItem(selectedIndex).getName());
                // no preview for a directory
                if (name.endsWith("/") || name.equals("UP")) {
                    return;
                }
                // retrieve the selected URL
                String url =
                    "file:///" + currentPath + name;
                // The list is dropped before the state change. Callbacks check for null and
                // return, so later status updates for it are skipped.
                thumbnailList = null;
                context.setSelectedFile(url);
                context.setState(12);
            } else if (c == Commands.backEndCommand) {
                thumbnailList = null;
                if (imageLoader != null) {
                    stopImageLoader();
                }
                context.getMIDlet().showStartScreen();
            } else if (c == goUpCommand && currentPath.equals("/")) {
                thumbnailList = null;
                if (imageLoader != null) {
                    stopImageLoader();
                }
                context.getMIDlet().showStartScreen();
            }

        } else if (d == uploadForm) {
            if (c == Commands.cancelCommand) {
                // Shutting connections down can block, so it runs off the event thread, and a wait
                // form is shown first.
                Thread t = new Thread() {
                    public void run() {
                        // Inform the user why the program is unresponsive,
                        // wait until the form is shown.
                        Form waitForm = new Form("Upload Status");
                        waitForm.append(new Gauge("Please wait: Image transfers will be stopped.", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
                        Display display = Display.getDisplay(context.getMIDlet());
                        display.setCurrent(waitForm);
                        synchronized (this) {
                            // Polls every 100 ms until the display has really switched, so the
                            // user sees the notice before the blocking calls. The wait lock is the
                            // thread object itself.
                            while (display.getCurrent() != waitForm) {
                                try {
                                    this.wait(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        
                        context.getModel().cancelConnection();
                        // false sets the failed and sending images back to marked, so a later
                        // Upload sends them again.
                        context.getModel().updateImageStatuses(false);
                        // Ready for UI again -> back to the normal browser screen.
                        Display.getDisplay(context.getMIDlet()).setCurrent(thumbnailList);
                    }
                }; t.start();
            }
        }
        super.commandAction(c, d);

    }

    /**
     * Callback from the model indicating that the file is being uploaded.
     * @param url
     */
    protected final void setImageProgress(final String url) {

        logger.debug("setImageProgress() called.");

        if (super.thumbnailList == null) {
            return;
        }

        int numElements = super.thumbnailList.getItemCount();
        // First: find the element which represents the file for which
        // the current percentage is sent
        for (int i = 0; i < numElements; i++) {
            String name = super.thumbnailList.getItem(i).getName();
            String itemURL = "file:///" + super.currentPath + name;
            // A URL is matched only against the folder being shown; files elsewhere are not
            // updated.
            if (url.equals(itemURL)) {
                PhotoItem item = super.thumbnailList.getItem(i);
                // 22 draws the sending icon over the current thumbnail.
                item.setThumbnail(overlayStatusIcon(item.getThumbnail(), 22));
                super.thumbnailList.setItem(i, item);
                break;
            }
        }
    }

    /**
     * Callback from the model to indicate that the file has been uploaded.
     * @param url
     */
    protected final void setImageUploaded(final String url) {
        logger.debug("setImageUploaded() called.");

        new Thread() {
            public final void run() {
                // First thing to do is: remove the first progress bar from the upload form
                if (uploadForm != null) {
                    // Each finished upload removes the first gauge, which assumes uploads finish
                    // in the order the gauges were added. When the last gauge goes, the browser
                    // list comes back.
                    uploadForm.delete(0);
                    if (uploadForm.size() == 0) {
                        Display.getDisplay(context.getMIDlet()).setCurrent(thumbnailList);
                    }
                }

                // Now look if the file is still in the current list,
                // and overlay the sent icon over the image. 
                if (thumbnailList != null) {
                    int numElements = thumbnailList.getItemCount();
                    for (int i = 0; i < numElements; i++) {
                        String name = thumbnailList.getItem(i).getName();
                        
                        String itemURL = "file:///" + currentPath + name;
                        if (url.equals(itemURL)) {
                            PhotoItem item = thumbnailList.getItem(i);
                            // 23 draws the sent icon.
                            item.setThumbnail(overlayStatusIcon(item.getThumbnail(), 23));
                            thumbnailList.setItem(i, item);
                            break;
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Callback from the model to indicate that the upload of the file failed.
     * @param url the url of the failed file
     */
    protected final void setImageFailed(final String url) {

        logger.debug("setImageFailed(), called.");

        if (super.thumbnailList == null) {
            return;
        }

        int numElements = super.thumbnailList.getItemCount();
        // First: find the element which represents the file for which
        // the current percentage is sent
        for (int i = 0; i < numElements; i++) {
            String name = super.thumbnailList.getItem(i).getName();
            String itemURL = "file:///" + super.currentPath + name;
            if (url.equals(itemURL)) {
                PhotoItem item = super.thumbnailList.getItem(i);
                // 20 draws the fail icon. The gauge stays on the form, so a failure does not move
                // the upload progress on.
                item.setThumbnail(overlayStatusIcon(item.getThumbnail(), 20));
                super.thumbnailList.setItem(i, item);
                break;
            }
        }

    }

    /**
     * Shows the upload progress in the first progress bar of the upload form.
     *
     * @param progress the progress in percent
     */
    protected final void setProgress(final int progress) {
        logger.debug("setProgress(), called.");
        if (uploadForm != null) {
            // Progress always goes to the first gauge, which stands for the upload in progress.
            // The label is cut at its first space to drop the old percentage.
            Gauge gauge = (Gauge) uploadForm.get(0);
            gauge.setValue(progress);
            String s = gauge.getLabel();
            gauge.setLabel(s.substring(0, s.indexOf(" ")) + " "  + progress + "%");
        }
    }

    /**
     * Loads a thumbnail icon from a file in the filesystem if the thumbnail is available,
     * or loads the full file otherwise (and scales it to the size of a thumbnail).
     *
     * @param nextFile
     *            The URL of the image to be loaded.
     *
     * @return The icon of the image file.
     */
    private Image loadImageIcon(final String nextFile) {
        Image icon = null;
        byte[] imageData = null;
        try {
            ModelFacade model = context.getModel();

            // Cached images are built from raw ARGB pixels with the given width and height,
            // without decoding and without alpha.
            if (model.hasCachedImage(nextFile)) {
                // The model holds the image data already, so create the
                // icon from its pixels.
                imageData = model.getCachedImage(nextFile);
                int[] argb = PixelConverter.toArgbInts(imageData);

                int[] bounds = model.getCachedImageSize(nextFile);
                icon = Image.createRGBImage(argb, bounds[0], bounds[1], false);
            }
            else {
                // See if we can get the thumbnail from the file, and
                // otherwise read the entire file.
                if (PixotaMIDlet.supportsThumbnail) {

                    // -1 means the file was not found.
                    int size = model.getFileSize(nextFile);

                    // The file could not be found
                    if (size == -1) {
                        return null;
                    }

                    // Read the data for determining the thumbnail
                    // only upto 10k.
                    if (size > 10240) {
                        // Embedded thumbnails sit near the start of the file, so at most 10 KB
                        // (10240 bytes) is read to look for one.
                        imageData = model.getData(nextFile, 0, 10240);
                    }
                    else {
                        imageData = model.getData(nextFile, 0, size);
                    }

                    // Unrecoverable error, could not read the file
                    if (imageData == null) {
                        return null;
                    }

                    // Check if there is a thumbnail inside
                    ByteArrayInputStream bis = new ByteArrayInputStream(imageData);
                    // Cleared so that a missing thumbnail can be told apart below, which then
                    // triggers a full-file read.
                    imageData = null;

                    byte[] thumbnailBytes = ThumbnailExtractor
                            .extractThumbnail(bis);
                    if (thumbnailBytes != null) {
                        imageData = thumbnailBytes;
                    }

                    // Check if a proper thumbnail was found
                    if (imageData == null) {
                        // No proper thumbnail, so read the entire file
                        // and attempt scaling.
                        imageData = model.readFile(nextFile);
                    }

                    if (imageData != null) {
                        icon = Image.createImage(imageData, 0, imageData.length);
                    }
                }
                else {
                    // Get the full icon (no speedtricks nedded)
                    if (nextFile.equals(loadingPath)) {
                        logger.debug("_currLoad=" + super.loadingPath);
                        return waitIcon;
                    }
                    logger.debug("normal image=" + super.loadingPath);
                    // Asks for memory to be freed before the whole file is read, since full images
                    // can be large.
                    System.gc();
                    if ((imageData = model.readFile(nextFile)) == null) {
                        return null;
                    }
                    if (imageData != null) {
                        icon = Image.createImage(imageData, 0, imageData.length);
                    }
                }
            }

            if (icon != null) {
                // Every path that gives an icon scales it to the thumbnail size set in
                // PixotaMIDlet.
                icon = org.kobjects.lcdui.ScaleImage.scaleImage(icon, PixotaMIDlet.thumbWidth, PixotaMIDlet.thumbHeight);
            }
        }
        catch (OutOfMemoryError oome) {
            logger.error("getImageIcon(), OutOfMemoryError: " + oome);
            if (nextFile.equals(loadingPath)) {
                return waitIcon;
            }
            else {
                return defaultImage;
            }
        }
        catch (Exception e) {
            logger.error("getImageIcon(), Exception: " + e);
            if (nextFile.equals(loadingPath)) {
                return waitIcon;
            }
            else {
                return defaultImage;
            }
        }

        return icon;
    }

    /**
     * Creates an icon on top of the file icon depending on the status of the photo
     * (20 upload error, 21 or 24 marked, 22 uploading, 23 uploaded)
     * @param thumbnail the file icon
     * @param status the status of the photo
     * @return the icon on top of the file icon
     */
    private Image overlayStatusIcon(final Image thumbnail, final int status) {
        Image tmpIcon = null;
        // Status codes: 20 failed, 21 or 24 marked, 22 sending, 23 sent. Any other code leaves
        // tmpIcon null.
        if (status == 20) {
            tmpIcon = failIcon;
        } else if (status == 21 || status == 24) {
            tmpIcon = tickIcon;
        } else if (status == 22) {
            tmpIcon = sendingIcon;
        } else if (status == 23) {
            tmpIcon = sentIcon;
        }

        // A new mutable image of thumbnail size is made for each call, so the status icon is never
        // drawn into the shared default or wait icons.
        Image borderIcon = Image.createImage(PixotaMIDlet.thumbWidth, PixotaMIDlet.thumbHeight);
        Graphics g = borderIcon.getGraphics();
        g.drawImage(thumbnail, 0, 0, 0);
        // The status icon is drawn at the top left, over the thumbnail.
        g.drawImage(tmpIcon, 0, 0, 0);

        return borderIcon;
    }    

    /**
     * Creates the form which displays the uploadstatus of the current files.
     * 
     * @return the progresslist
     */
    protected final Form createUploadForm() {
        uploadForm = new Form("Upload Status");
        // Cancel on this form is handled in commandAction through the check against uploadForm.
        uploadForm.addCommand(Commands.cancelCommand);
        // Set the listener.
        uploadForm.setCommandListener(this);
        return uploadForm;
    }
}
