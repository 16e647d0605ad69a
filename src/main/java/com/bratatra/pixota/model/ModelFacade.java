/*
 * Gives the user interface one object for composing a postcard, uploading it and photo album
 * images, caching images, reading files and contacts, and storing settings, mostly by delegating
 * to a record store, a file store, a contact store and a connection queue. The constructor order
 * matters: the record store must exist before the postcard and the image status table are loaded,
 * and stale statuses and cache mappings are pruned before any upload is queued. Unsent uploads
 * survive a restart as numbered config and data file pairs: saveConnections writes them,
 * restoreConnections rebuilds connections into a holding list, and resumeRestoredConnections hands
 * that list to the queue. The image status table is shared state that the album upload, status
 * update and persistence methods all read and rewrite. When a file or contact call throws
 * SecurityException, handleAccessDenied notifies listeners, and the method returns null or -1.
 */
package com.bratatra.pixota.model;

import com.bratatra.pixota.ui.PixotaMIDlet;
import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides central access point for clients accessing the model.
 *
 */
public final class ModelFacade extends Observable {

    //========================================
    // Member variables
    //========================================

    private RecordStoreManager imageStore;
    /**
     * File store used for album images, cached thumbnails and the numbered connection config and
     * data files.
     */
    private FileAccess fileStore;
    private UploadConnection activeConnection;
    /**
     * Holds connections rebuilt by restoreConnections until resumeRestoredConnections gives them
     * to the queue and sets this field to null.
     */
    private Vector connectionList;
    /**
     * Postcard being composed; the setters below fill it and uploadPostcard queues it.
     */
    private Postcard postcard;
    /**
     * Maps album file names to a two-element Vector: element 0 is the upload state as an Integer,
     * element 1 the file size recorded when the image was added.
     */
    private Hashtable imageStatus;
    //connection pool
    private ConnectionQueue connectionPool;
    private ContactAccessor contactStore;

    private Logger logger = Logger.getLogger("ModelFacade");

    //========================================
    // Constructors
    //========================================

    public ModelFacade() {
        logger.setConfig(LogConfig.DEFAULT);
        imageStore = new RecordStoreManager();
        fileStore = new FileAccess();
        contactStore = new ContactAccessor();
        // Runs only after imageStore exists, because it reads the registered msisdn from it.
        initPostcard();
        // The table is loaded before clearRenamedImages, which reads this field and drops entries
        // whose files changed size.
        imageStatus = imageStore.getImageStatuses();
        clearRenamedImages();
        connectionPool = new ConnectionQueue(this);
        // one connection object carries the registration SMS listener
        activeConnection = new UploadConnection(this, null);
        //create a container for connections during state restore
        connectionList = new Vector(5);

        // Runs last, once both stores exist, and drops cache mappings whose files report size 0.
        checkImageIntegrity();
    }

    //========================================
    // Public methods
    //========================================
    /**
     * Queues an upload of the current postcard.
     */
    public final void uploadPostcard() {
        // Each call adds a new connection for the current postcard; nothing here checks whether
        // one is already queued.
        UploadConnection newConnection = new UploadConnection(this, postcard);
        connectionPool.addConnection(newConnection);
    }
    /**
     * Checks album images if any needs for re-uploading
     */
    public final void uploadAlbumImages() {
        // An image that already has a queued connection only resumes the queue, so resume may run
        // once per such image.
        Enumeration keys = imageStatus.keys();
        while (keys.hasMoreElements()) {
            String name = (String) keys.nextElement();
            if (connectionPool.hasConnectionFor(name)) {
                connectionPool.resume();
            } else {
                Vector status = (Vector) imageStatus.get(name);
                int state = ((Integer) status.elementAt(0)).intValue();
                // Only these three states get a new request; any other state, such as 23 set
                // through updateImageStatus, is left alone.
                if (state == 21 ||
                        state == 20 ||
                        state == 22) {

                    PhotoAlbumRequest request = new PhotoAlbumRequest();
                    // The file name becomes the request's extra value, which saveConnections later
                    // treats as the path to stream image chunks from.
                    request.setExtra(name);
                    request.originator = getMsisdn();
                    request.source = PixotaMIDlet.source;
                    UploadConnection newConnection = new UploadConnection(this, request);
                    connectionPool.addConnection(newConnection);
                }
            }

        }

    }

    public final void sendRegistrationSms(String msisdn) {
        activeConnection.sendRegistrationSms(msisdn);
    }

    /**
     * Save all fresh connections as persistent connections.
     */
    public final void saveConnections() {
        // Each unsent connection is written as a numbered pair: a config file with document id,
        // max message length, XML and the extra value twice, and a data file with the image bytes.
        int cCount = connectionPool.getConnectionCount();
        logger.debug("saveConnections(), #cons:" + cCount);


        ByteArrayOutputStream configOutputStream = null;
        DataOutputStream configDataOutputStream = null;
        // Numbers start at 0 and advance only for unsent connections, so they stay contiguous,
        // which restoreConnections relies on because it stops at the first missing config; a
        // caught IOException still uses up its number.
        int counter = 0;

        for (int i = 0; i < cCount; i++) {

            UploadConnection connection = connectionPool.getConnection(i);

            //do not save connections that succeeded since they are sent already
            if (connection.isSucceeded() == false) {

                configOutputStream = new ByteArrayOutputStream();
                configDataOutputStream = new DataOutputStream(configOutputStream);

                try {
                    PostcardContent content = connection.getRequest();

                    /**
                     * Save the str configuration data first
                     */
                    configDataOutputStream.writeUTF(connection.getDocumentId());
                    configDataOutputStream.writeInt(content.getMaxMessageLength());
                    configDataOutputStream.writeUTF(content.getXml());
                    // The extra value fills the theme slot here and the image slot below;
                    // restoreConnections reads only the first.
                    String theme = content.getExtra();

                    if (theme != null) {
                        configDataOutputStream.writeUTF(theme);
                    } else {
                        configDataOutputStream.writeUTF("");
                    }

                    int size = 0;
                    String imageEntity = content.getExtra();
                    // With a non-empty extra, the image comes from that file and its size from the
                    // file store; otherwise the in-memory image bytes and getImageSize are used.
                    if (imageEntity != null && !imageEntity.equals("")) {
                        configDataOutputStream.writeUTF(imageEntity);
                        size = fileStore.getFileSize(imageEntity);
                    } else {
                        configDataOutputStream.writeUTF("");
                        size = content.getImageSize();
                    }

                    /**write the configuration file */
                    fileStore.writeFile(counter + "_DO_NOT_DELETE_CONNECTION_CONFIG.tmp", configOutputStream.toByteArray());
                    configDataOutputStream.close();
                    configOutputStream.close();
                    System.gc();

                    /**
                     * Save the image data that may potentially be big.
                     * Read them as chunks.
                     */
                    int chunkSize = 20480;

                    int position = 0;
                    ByteArrayInputStream bais = null;

                    if (imageEntity == null || imageEntity.equals("")) {
                        bais = new ByteArrayInputStream(content.getImage());
                    }

                    // Each pass takes a full chunk or the remainder until position reaches size; a
                    // size of 0 writes no data at all.
                    while (position < size) {

                        byte[] b = null;
                        int tillEnd = size - position;
                        if (tillEnd > chunkSize) {
                            if (imageEntity == null || imageEntity.equals("")) {
                                b = new byte[chunkSize];
                                bais.read(b, 0, chunkSize);
                            } else {
                                b = fileStore.readChunk(imageEntity,
                                        position, chunkSize);
                            }
                            position += chunkSize;
                        } else {
                            if (imageEntity == null || imageEntity.equals("")) {
                                b = new byte[tillEnd];
                                bais.read(b, 0, tillEnd);
                            } else {
                                b = fileStore.readChunk(imageEntity,
                                        position, (size - position));
                            }
                            position += tillEnd;
                        }

                        // Every chunk of one connection is passed to writeFile under the same
                        // numbered data file name.
                        fileStore.writeFile(counter + "_DO_NOT_DELETE_CONNECTION_DATA.tmp", b);
                    }


                } catch (IOException e) {
                    logger.error("saveConnections(), IOException:" + e);
                } catch (SecurityException e) {
                    logger.error("saveConnections(), SecurityException: " + e);
                    // SecurityException ends the loop, so later connections are not saved;
                    // IOException and other exceptions move on to the next connection.
                    break;
                } catch (Exception e) {
                    logger.error("saveConnections(), Exception: " + e);
                }

                counter++;
            }

        }

    }

    /**
     * Read upload connections from persistent storage.
     */
    public final void restoreConnections() {

        // Reads config files 0, 1, 2 and so on, stopping at the first one for which readFile
        // returns null.
        int counter = 0;

        while (true) {
            byte[] configBytes = null;

            try {
                configBytes = fileStore.readFile(counter + "_DO_NOT_DELETE_CONNECTION_CONFIG.tmp");

            } catch (SecurityException e) {
                logger.debug("restoreConnections(), SecurityException: " + e);
                // configBytes stays null after the alert, so the loop ends below.
                handleAccessDenied();
            }

            if (configBytes == null) {
                break;
            }

            //create a connection to hold the config data
            UploadConnection connection = new UploadConnection(this, null);

            try {
                ByteArrayInputStream configInputStream = new ByteArrayInputStream(configBytes);
                DataInputStream dataInputStream = new DataInputStream(configInputStream);

                connection.setDocumentId(dataInputStream.readUTF());

                PostcardContent content = null;
                int maxMsgLength = dataInputStream.readInt();

                // The int that saveConnections wrote from getMaxMessageLength picks the class: 50
                // rebuilds a Postcard and 51 a PhotoAlbumRequest.
                if (maxMsgLength == 50) {
                    content = new Postcard();
                } else if (maxMsgLength == 51) {
                    content = new PhotoAlbumRequest();
                }

                content.setXml(dataInputStream.readUTF());
                String theme = dataInputStream.readUTF();

                // Only the first of the two extra strings written by saveConnections is read back.
                content.setExtra(theme);

                // The restored connection reads its image from the saved data file, addressed by
                // full path under the base directory's temp folder, not from the original image.
                String connectionFile = fileStore.getBaseDirectory() +
                        "temp/" + counter + "_DO_NOT_DELETE_CONNECTION_DATA.tmp";

                logger.debug("restoreConnections(), imageLocator connection=" + connectionFile);
                logger.debug("restoreConnections(), imageLocator entity=" + content.getExtra());

                connection.setImageLocator(connectionFile);
                connection.setRequest(content);
            } catch (IOException e) {
                logger.error("restoreConnections(), IOException: " + e);
                // A read failure returns at once; connections already restored stay in
                // connectionList, and files from this number on are not read.
                return;
            } catch (Exception e) {
                logger.error("restoreConnections(), Exception: " + e);
                return;
            }

            connectionList.addElement(connection);

            counter++;
        }
    }
    /**
     * Get the number of restored upload requests
     */
    public final int getRestoredConnectionCount() {
        // The field is null after resumeRestoredConnections, so the count is then 0.
        if (connectionList == null) {
            return 0;
        } else {
	    return connectionList.size();
	}
    }

    public final void resumeRestoredConnections() {
        // Replaces the queue contents with the restored list; clearing the field marks the list as
        // handed over.
        connectionPool.setConnections(connectionList);
        connectionList = null;
        connectionPool.resume();
    }

    public final void resumeConnections() {
        connectionPool.resume();
    }

    public final void stopConnections() {
        connectionPool.stop();
    }

    public final void cancelConnection() {
        connectionPool.cancelConnection();
    }

    public final void clearConnections() {
        // Empties the queue; saved connection files stay until removeConnectionFiles deletes them.
        connectionPool.setConnections(new Vector(3));
    }

    /**
     * Remove all stored upload request files.
     */
    public final void removeConnectionFiles() {
        /**
         * delete config and data files until a
         * config file has 0 size
         */
        try {

            // Deletes pairs from 0 upward and stops at the first config whose reported size is 0;
            // the size check uses the full temp path, while deletes use the bare numbered names
            // that writeFile received.
            int counter = 0;
            while (true) {
                logger.debug("removeConnectionFiles(), writableDir()=" + fileStore.getBaseDirectory());
                String filePath = fileStore.getBaseDirectory() + "temp/" + counter +
                        "_DO_NOT_DELETE_CONNECTION_CONFIG.tmp";
                int size = fileStore.getFileSize(filePath);
                if (size == 0) {
                    break;
                }
                fileStore.deleteFile(counter + "_DO_NOT_DELETE_CONNECTION_CONFIG.tmp");
                fileStore.deleteFile(counter + "_DO_NOT_DELETE_CONNECTION_DATA.tmp");
                counter++;
            }
        } catch (SecurityException e) {
            logger.debug("removeConnectionFiles(), SecurityException: " + e);
            // Access denial stops deletion and leaves the remaining files in place.
            return;
        }
    }
    public final ConnectionQueue getConnectionQueue() {
        return connectionPool;
    }

    //======================================== LOCAL FILE REPRESENTATION
    //========================================
    // Image cache methods
    //========================================
    public final boolean hasCachedImage(String key) {
        // Keys are the labels passed to cacheImage.
        return imageStore.getImageMappings().containsKey(key);
    }

    public final byte[] getCachedImage(String key) {
        ImageInfo info = (ImageInfo) imageStore.getImageMappings().get(key);

        // An unknown key leaves info null, so this line throws NullPointerException; callers check
        // hasCachedImage first.
        String fileName = info.getFileName();

        return fileStore.readFile(fileName);

    }

    public final int[] getCachedImageSize(String key) {
        ImageInfo info = (ImageInfo) imageStore.getImageMappings().get(key);
        // Result is {width, height}.
        int dim[] = new int[2];
        dim[0] = info.getWidth();
        dim[1] = info.getHeight();
        return dim;
    }

    /**
     * Add image mapping and write image file.
     *
     * @param label              key for the image
     * @param jpg                image data
     */
    public final void cacheImage(String label, byte[] jpg, int width, int height) {
        try {

            // The file name is the next image record id plus .cache; the file is written before
            // the mapping is added, so a stored mapping names a file that was written.
            String fileLabel = RecordStoreManager.nextImageRecordId() + ".cache";
            fileStore.writeFile(fileLabel, jpg);
            imageStore.addImageMapping(label, fileLabel, width, height);
        } catch (RecordStoreException e) {
            logger.error("cacheImage() RecordStoreException: " + e);
        } catch (IOException e) {
            logger.error("cacheImage() IOException: " + e);
            // On a write failure, any mapping already stored under this label is removed together
            // with its file.
            removeCachedImage(label);
        }
    }

    private void removeCachedImage(String label) {
        Hashtable mappings = imageStore.getImageMappings();
        // Labels with no mapping are ignored.
        ImageInfo info = (ImageInfo) mappings.get(label);
        if (info != null) {
            fileStore.deleteFile(info.getFileName());
            imageStore.removeImageMapping(label);
        }
    }

    private void checkImageIntegrity() {
        try {
            Hashtable mappings = imageStore.getImageMappings();
            Enumeration files = mappings.elements();
            ImageInfo info;

            while (files.hasMoreElements()) {
                info = (ImageInfo) files.nextElement();

                // Cache files are checked by full path under the base directory's temp folder, the
                // same form removeConnectionFiles uses.
                String path = fileStore.getBaseDirectory() + "temp/" + info.getFileName();
                logger.debug("checkImageIntegrity() thumb file location=" + path);
                logger.debug("checkImageIntegrity() size=" + fileStore.getFileSize(path));
                // Only the mapping is dropped here; no file is deleted.
                if (fileStore.getFileSize(path) == 0) {
                    imageStore.removeImageMapping(info.getLabel());
                }
            }
        } catch (Exception e) {
            // Any exception ends the check, and mappings already removed stay removed.
            e.printStackTrace();
        }
    }
    //========================================
    // Settings persistence methods
    //========================================

    /**
     * Stores the given user registration settings.
     * @param msisdn
     * @param registered
     * @param providerRegistered
     */
    public final void storeRegistration(String msisdn, boolean registered,
            boolean providerRegistered) {
        // Also updates the current postcard, so a card started before registration carries the new
        // number.
        postcard.originator = msisdn;
        imageStore.storeRegistration(msisdn, registered, providerRegistered);
    }

    /**
     * Returns the msisdn used at registration
     */
    public final String getMsisdn() {
        return imageStore.getMsisdn();
    }

    /**
     * Check if the user's number is registered
     */
    public final boolean isRegistered() {
        return imageStore.isRegistered();
    }

    public final boolean isProviderRegistered() {
        return imageStore.isProviderRegistered();
    }

    /**
     * Returns the price of the product
     * @param productId
     */
    public final String getPrice(String productId) {
        // Each product entry is a string array, and index 4 holds the price.
        String prod[] = (String[]) imageStore.getConfiguration().getProducts().get(productId);
        // An unknown product id gives a null array, so this line throws NullPointerException.
        return prod[4];
    }

    /**
     * Returns the text of the terms and conditions
     */
    public final String getTerms() {
        return imageStore.getConfiguration().getTerms();
    }

    /**
     * Stores whether the current terms are confirmed
     * @throws java.io.IOException
     * @throws javax.microedition.rms.RecordStoreException
     */
    public final void storeTermsConfirmed(boolean confirmed) throws IOException, RecordStoreException {
        imageStore.storeTermsConfirmed(confirmed);
    }

    public final boolean isTermsConfirmed() {
        return imageStore.isTermsConfirmed();
    }

    /**
     * Returns a list of themes using a filter
     * @param filter
     */
    public final Vector getThemes(String filter) {
        // Each theme is a String array whose element 3 is compared with the filter; results follow
        // Hashtable enumeration order, which is unspecified, and a null filter matches nothing.
        Hashtable list = imageStore.getConfiguration().getThemes();
        Enumeration themeList = list.elements();
        Vector filteredThemeList = new Vector(5);
        String[] daTheme = null;
        while (themeList.hasMoreElements()) {
            daTheme = (String[]) themeList.nextElement();
            if (daTheme[3].equals(filter)) {
                filteredThemeList.addElement(daTheme);
            }
        }

        return filteredThemeList;
    }

    /**
     * Store preferences of user
     * @param settings
     */
    public final void storeSettings(Vector settings) {
        imageStore.storeSettings(settings);
    }

    /**
     * Returns user's preferences
     */
    public final Vector getSettings() {
        return imageStore.getSettings();
    }

    /**
     * Persists the image status table.
     */
    public final void storeImageStatus() {
        logger.debug("storeImageStatus(), _imageStatus=" + imageStatus);
        imageStore.storeImageStatuses(imageStatus);

    }

    /**
     * Stores the current postcard together with the given state flags.
     */
    public final void storeCurrentState(int flow,
            int flowState, int source, boolean phonebookMode) {
        imageStore.storeCurrentState(postcard, flow, flowState, source, phonebookMode);
    }

    /**
     * Populates the model with data returned by a server side update.
     */
    public final boolean serverUpdate() throws IOException, RecordStoreException, XmlPullParserException {
        return imageStore.serverUpdate();
    }

    //========================================
    // Local methods
    //========================================

    /**
     * Starts a new postcard for the registered number.
     */
    public final void initPostcard() {
        // Originator and source are copied when the card is created; a later storeRegistration
        // updates the originator.
        postcard = new Postcard();
        postcard.originator = getMsisdn();
        postcard.source = PixotaMIDlet.source;
    }

    public final void setThumbnail(byte[] thumbnail) {
        postcard.image = thumbnail;
    }

    public final void setImageLocator(String imgLocator) {
        // The locator becomes the postcard's extra value, which saveConnections reads as the image
        // file to stream.
        postcard.setExtra(imgLocator);
        fileStore.getFileSize(imgLocator);
    }

    public final void setTheme(String themeId) {
        postcard.theme = themeId;
    }

    public final void setPostcardText(String caption, String message, String from) {
        postcard.caption = caption;
        postcard.message = message;
        postcard.sender = from;
    }

    public final void setAddress(Address anAddress) {
        postcard.address = anAddress;
    }

    public final Hashtable getImageStatus() {
        return imageStatus;
    }

    /**
     * Rewrites states in bulk and keeps the recorded size: with includeFailed, states 21 and 20
     * become 22; otherwise 22 and 20 become 21. For example, [20, 1200] becomes [22, 1200] or [21,
     * 1200], and other states are untouched.
     */
    public final void updateImageStatuses(boolean includeFailed) {
        Enumeration names = imageStatus.keys();
        while (names.hasMoreElements()) {
            String imageName = (String) names.nextElement();
            Vector status = (Vector) imageStatus.get(imageName);
            int uploadStatus = ((Integer) status.elementAt(0)).intValue();
            int size = ((Integer) status.elementAt(1)).intValue();
            if (includeFailed) {
                if (uploadStatus == 21 ||
                        uploadStatus == 20) {
                    status = new Vector(2);
                    status.addElement(new Integer(22));
                    status.addElement(new Integer(size));
                    imageStatus.put(imageName, status);
                }
            } else {
                if (uploadStatus == 22 ||
                        uploadStatus == 20) {
                    status = new Vector(2);
                    status.addElement(new Integer(21));
                    status.addElement(new Integer(size));
                    imageStatus.put(imageName, status);
                }
            }
        }
    }

    /**
     * Removes image status entries whose stored size no longer
     * matches the size of the file.
     */
    private void clearRenamedImages() {
        // Any difference between the recorded and the current size removes the entry, for example
        // 1200 recorded against 1350 now, so uploadAlbumImages no longer queues that file.
        Enumeration keys = imageStatus.keys();

        while (keys.hasMoreElements()) {
            String filename = (String) keys.nextElement();
            Vector state = (Vector) imageStatus.get(filename);
            int storedSize = ((Integer) state.elementAt(1)).intValue();
            logger.debug("clearRenamedImages(), actual fileSize=" + storedSize);
            logger.debug("clearRenamedImages(), stored fileSize=" + fileStore.getFileSize(filename));
            if (storedSize != fileStore.getFileSize(filename)) {
                imageStatus.remove(filename);
            }
        }
    }

    /**
     * Update the status of the image with given parameters.
     * @param imageName
     * @param status
     */
    public final void updateImageStatus(String imageName, int status) {
        // Unknown names are ignored; a known entry keeps its recorded size and only its state
        // changes.
        if (imageStatus.containsKey(imageName)) {
            Vector oldStatus = (Vector) imageStatus.get(imageName);
            int size = ((Integer) oldStatus.elementAt(1)).intValue();
            Vector state = new Vector(2);
            state.addElement(new Integer(status));
            state.addElement(new Integer(size));
            imageStatus.put(imageName, state);

            // Only state 23 persists the table at once; other states stay in memory until
            // storeImageStatus runs.
            if (status == 23) {
                storeImageStatus();
            }
        }
    }

    /**
     * Add the status of an image to the upload queue.
     * @param name
     */
    public final void addPhotoalbumImage(String name) {
        // Existing entries keep their state and size; a new entry starts in state 21 with the
        // current file size, which uploadAlbumImages queues.
        if (!imageStatus.containsKey(name)) {
            int fileSize = fileStore.getFileSize(name);

            Vector state = new Vector(2);
            state.addElement(new Integer(21));
            state.addElement(new Integer(fileSize));

            imageStatus.put(name, state);
            logger.debug("addPhotoalbumImage(): photo hashtable = "
                    + imageStatus +
                    ", filesize=" + fileSize);
        }

    }

    /**
     * Remove image from sending process.
     * @param uploadName
     */
    public final void removePhotoalbumImage(String uploadName) {
        Object o = imageStatus.get(uploadName);
        if (o == null) {
            // Removing a name that is not in the table does nothing.
            return;
        }
        imageStatus.remove(uploadName);
        logger.debug("removePhotoalbumImage(): photo hashtable = " +
                imageStatus);
    }

    /**
     * Returns a vector representing the file system roots.
     */
    public final Vector getRoots() {
        // Returns null when access is denied, after listeners are alerted; the same pattern holds
        // for the reads below.
        Vector roots = null;
        try {
            roots = fileStore.getRoots();
        } catch (SecurityException e) {
            logger.error("getRoots(), SecurityException: " + e);
            handleAccessDenied();
        }
        return roots;
    }

    /**
     * Returns an enumeration of the files and paths in the directory
     * passed as parameter.
     * @param node
     */
    public final Enumeration getDirectoryElements(String node) {
        Enumeration elements = null;
        try {
            elements = fileStore.listDirectory(node);
        } catch (SecurityException e) {
            logger.error("getDirectoryElements(), SecurityException: " + e);
            handleAccessDenied();
        }
        return elements;
    }

    public final byte[] readFile(String anEntry) {
        byte[] dump = null;
        try {
            dump = fileStore.readFile(anEntry);
        } catch (SecurityException e) {
            logger.error("getDirectoryElements(), SecurityException: " + e);
            handleAccessDenied();
        }
        return dump;
    }

    public final byte[] getData(String anEntity, int offset, int length) throws IOException {
        byte[] dump = null;
        try {
            dump = fileStore.readChunk(anEntity, offset, length);
        } catch (SecurityException e) {
            logger.error("getData(), SecurityException: " + e);
            handleAccessDenied();
        }
        return dump;
    }

    public final int getFileSize(String anEntry) throws IOException {
        // -1 means access was denied; an IOException from the file store passes on to the caller.
        int size = -1;
        try {
            size = fileStore.getFileSize(anEntry);
        } catch (SecurityException e) {
            logger.error("getFileSize(), SecurityException: " + e);
            handleAccessDenied();
        }
        return size;
    }

    //====================================== CONTACT LIST INTERFACE
    //========================================
    // Contact persistence interface methods
    //========================================
    public final Vector getContactNames() {
        // Null when access is denied.
        Vector contacts = null;
        try {
            contacts = contactStore.listContactNames();
        } catch (SecurityException e) {
            logger.error("getContactNames(), SecurityException: " + e);
            handleAccessDenied();
        }
        return contacts;
    }

    /**
     * Returns the contact info stored for the given name.
     * @param name - alias of contact
     */
    public final Address getContactInfo(String name) {
        Address contact = null;
        try {
            contact = contactStore.getContactInfo(name);
        } catch (SecurityException e) {
            logger.error("getContactInfo(), SecurityException: " + e);
            handleAccessDenied();
        }
        return contact;
    }

    public final void addContact(Address contact, boolean overwrite) {
        try {
            // The overwrite flag is passed unchanged to the contact store.
            contactStore.addContact(contact, overwrite);
        } catch (SecurityException e) {
            logger.error("getContactInfo(), SecurityException: " + e);
            handleAccessDenied();
        }
    }

    private void handleAccessDenied() {
        // enable runs before the alert; listeners receive the event name denied_data_alert with
        // the user-facing message as its parameter.
        enable();
        notifyListeners("denied_data_alert",
                "Permission denied to access user data. Please exit and change your settings to allow reading and writing user data.");

    }
}
