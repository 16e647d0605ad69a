/*
 * Keeps the application's cross-restart data in MIDP record stores, with in-memory copies of
 * settings, image mappings, the product configuration and its terms flag, registration details,
 * image statuses and the current postcard state. The constructor opens the fixed stores and
 * restores settings. It then loads the configuration from the stores, or from the bundled
 * config.xml when the configuration store is empty, and finally restores image mappings.
 * Single-value stores hold one record, overwritten at record ID 1 once present, written with
 * DataOutputStream and read back in the same field order. serverUpdate asks the server whether an
 * update exists and, if so, merges the downloaded configuration and rewrites the product, theme
 * and configuration stores.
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
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Settings and image mappings open and close their own named stores on each call, while the other
 * stores are held open in fields for the lifetime of the object.
 */
public final class RecordStoreManager {
    private Logger logger;

    // RecordStores
    private RecordStore imageStatusStore;
    /**
     * Holds at most one record, the postcard and flow state written by storeCurrentState.
     */
    private RecordStore stateStore;
    /**
     * Holds one record of msisdn, registered flag and provider flag, in that order.
     */
    private RecordStore registrationStore;
    /**
     * Holds one header record: timestamp, version, terms and terms-confirmed flag.
     */
    private RecordStore configurationStore;
    /**
     * One record per serialized product; deleted and rebuilt on every updateConfiguration, so the
     * handle in this field is replaced there.
     */
    private RecordStore productStore;
    /**
     * One record per serialized theme, rebuilt alongside productStore.
     */
    private RecordStore themeStore;

    // Cached cross-restart data objects
    private Vector settings; // two ints followed by two booleans
    /**
     * Loaded from the header record by loadConfiguration, cleared when new terms arrive, and set
     * by storeTermsConfirmed.
     */
    private boolean termsConfirmed = false;
    /**
     * Null until storeRegistration or restoreRegistration fills it; openConnection sends it as a
     * request header, or an empty string while it is null.
     */
    private String msisdn;
    private boolean registered = false;
    private boolean providerRegistered = false;

    // Configuration and images
    private Hashtable imageMappings; // image key -> mapping object
    /**
     * Null until the constructor loads it; openConnection and storeTermsConfirmed dereference it,
     * so both depend on construction having succeeded.
     */
    private ProductConfiguration configuration;

    public RecordStoreManager() {
        logger = Logger.getLogger("RSManager");
        logger.setLevel(LogConfig.LOG_LEVEL);

        // With create false, openStore opens the store or creates an empty one and deletes
        // nothing; a failure yields null.
        configurationStore = openStore("configurationRS", false);
        productStore = openStore("productRS", false);
        themeStore = openStore("themeRS", false);
        registrationStore = openStore("registrationRS", false);
        openStore("connectionRS", false);
        imageStatusStore = openStore("imageStatusRS", false);
        stateStore = openStore("stateRS", false);


        // Settings live in their own "settings" store and do not depend on the configuration, so
        // they can be restored first.
        restoreSettings();
        InputStream in = null;
        try {
            // An empty header store marks a first run: the bundled XML is parsed and written to
            // all three configuration stores. Any later run rebuilds the configuration from the
            // stored records instead.
            if (configurationStore.getNumRecords() == 0) {
                in = getClass().getResourceAsStream("/config.xml");
                // On this first call configuration is still null, so updateConfiguration keeps ""
                // as the old terms.
                updateConfiguration(new ProductConfiguration(in));
            } else {
                loadConfiguration();
            }
        } catch (RecordStoreException e) {
            logger.error("RSManager(), #2" + "RecordStoreNotOpenException: " + e);
        } catch (IOException e) {
            logger.error("RSManager(), #2" + " IOException: " + e);
        } catch (XmlPullParserException e) {
            logger.error("RSManager(), #2" + " XmlPullParserException: " + e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                logger.debug("RSManager(), #3" + " IOException: " + e);
            }
        }

        // Must run after configuration so imageMappings is non-null before any addImageMapping or
        // removeImageMapping call.
        restoreImageMappings();
    }


    // -- SETTINGS --
    protected final Vector getSettings() {
        return settings;
    }

    /**
     * The vector must hold Integer, Integer, Boolean, Boolean at indexes 0 to 3; another type
     * throws ClassCastException, which is not caught. The cached field is replaced before writing,
     * so the in-memory value changes even if the write fails.
     */
    protected final void storeSettings(Vector settings) {
        this.settings = settings;
        RecordStore rs = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            rs = RecordStore.openRecordStore("settings", true);

            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);

            dos.writeInt(((Integer) settings.elementAt(0)).intValue());
            dos.writeInt(((Integer) settings.elementAt(1)).intValue());
            dos.writeBoolean(((Boolean) settings.elementAt(2)).booleanValue());
            dos.writeBoolean(((Boolean) settings.elementAt(3)).booleanValue());

            byte[] data = bos.toByteArray();
            // In a new store the first added record gets ID 1, so overwriting ID 1 afterwards
            // keeps exactly one record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            logger.debug("storeSettings(), stored settings=" + settings);
        } catch (RecordStoreException e) {
            logger.error("RecordStoreException: " + e);
        } catch (IOException e) {
            logger.error("RecordStoreException: " + e);
        } finally {
            try {
                if (dos != null) dos.close();
                if (bos != null) bos.close();
            } catch (IOException e) {
            }
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Reads the single settings record into a new four-element vector, or builds defaults of 1, 1,
     * false, false when the store is empty. If the store cannot be opened, settings is not
     * reassigned.
     */
    private void restoreSettings() {

        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream inputstream = null;
        try {
            rs = RecordStore.openRecordStore("settings", true);
            logger.debug("restoreSettings() #records=" + rs.getNumRecords());
            settings = new Vector(4);
            if (rs.getNumRecords() == 0) {
                // values not stored yet, create default
                settings.addElement(new Integer(1));
                settings.addElement(new Integer(1));
                settings.addElement(new Boolean(false));
                settings.addElement(new Boolean(false));
                logger.debug("restoreSettings() default settings=" + settings);
            } else {
                // No filter or comparator is given, so order is unspecified; that is harmless here
                // because the store holds one record.
                RecordEnumeration e = rs.enumerateRecords(null, null, false);
                byte[] bytes = e.nextRecord();

                bais = new ByteArrayInputStream(bytes);
                inputstream = new DataInputStream(bais);

                // Field order mirrors storeSettings: int, int, boolean, boolean.
                settings.addElement(new Integer(inputstream.readInt()));
                settings.addElement(new Integer(inputstream.readInt()));
                settings.addElement(new Boolean(inputstream.readBoolean()));
                settings.addElement(new Boolean(inputstream.readBoolean()));

                logger.debug("restoreSettings() settings=" + settings);
            }
        } catch (RecordStoreException e) {
            logger.error("restoreSettings() RecordStoreException: " + e);
        } catch (IOException e) {
            logger.error("restoreSettings() IOException: " + e);
        } finally {
            try {
                if (inputstream != null) inputstream.close();
                if (bais != null) bais.close();
            } catch (IOException e) {
            }
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    // image mappings
    protected final Hashtable getImageMappings() {
        return imageMappings;
    }

    /**
     * Appends a new record on every call without looking for an existing one, so repeated keys
     * replace the map entry while the store keeps both records. The map is updated only after
     * addRecord succeeds, and store and IO errors go to the caller.
     */
    protected final void addImageMapping(final String imageKey, final String imageLocation, final int imageWidth, final int imageHeight) throws IOException, RecordStoreException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("imageCacheMap", true);

            ImageInfo imageMapping = new ImageInfo(imageKey, imageLocation, imageWidth, imageHeight);

            // restoreImageMappings reads each record back as UTF key, UTF location, int width, int
            // height, so the serialized form must follow that order.
            byte[] serialized = imageMapping.serialize();
            rs.addRecord(serialized, 0, serialized.length);
            imageMappings.put(imageKey, imageMapping);
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Deletes the first record whose leading UTF string equals the key, then drops the key from
     * the map.
     */
    protected final void removeImageMapping(final String imageKey) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("imageCacheMap", true);
            RecordEnumeration enumeration = rs.enumerateRecords(new RecordFilter() {
                private String key = imageKey;

                // Reads only the first UTF string of each record, the key; a record too short to
                // parse is treated as not matching.
                public final boolean matches(byte[] candidate) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(candidate);
                    DataInputStream dis = new DataInputStream(bais);
                    try {
                        String s = dis.readUTF();
                        if (key.equals(s)) {
                            return true;
                        }
                        return false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }, null, false);
            int numRecords = enumeration.numRecords();

            logger.debug("removeImageMapping() numRecords=" + numRecords);
            // Only one matching record is deleted. If none matches, nextRecordId throws
            // InvalidRecordIDException, a RecordStoreException caught below, and the map entry is
            // left in place.
            int recordId = enumeration.nextRecordId();
            rs.deleteRecord(recordId);
            imageMappings.remove(imageKey);
        } catch (RecordStoreException e) {
            logger.error("removeImageMapping() RecordStoreException: " + e);
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Returns the ID the next addRecord on imageCacheMap would receive; it is static and opens its
     * own handle, so it needs no instance.
     */
    protected static int nextImageRecordId() throws RecordStoreException {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("imageCacheMap", true);
            return rs.getNextRecordID();
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    private void restoreImageMappings() {
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("imageCacheMap", true);
            // The map is created before the empty check so later adds and removes find it
            // non-null; it stays null only if opening the store throws first.
            imageMappings = new Hashtable(10);
            if (rs.getNumRecords() == 0) return;

            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                byte[] bytes = e.nextRecord();

                bais = new ByteArrayInputStream(bytes);
                dis = new DataInputStream(bais);

                final String imageKey = dis.readUTF();
                final String imageLocation = dis.readUTF();
                final int imageWidth = dis.readInt();
                final int imageHeight = dis.readInt();
                // If two records carry the same key, whichever the enumeration returns last wins,
                // and that order is unspecified.
                imageMappings.put(imageKey, new ImageInfo(imageKey, imageLocation, imageWidth, imageHeight));
            }

        } catch (RecordStoreException e) {
            logger.error("RecordStoreException: " + e);
        } catch (IOException e) {
            logger.error("IOException: " + e);
        } finally {
            try {
                if (dis != null) dis.close();
                if (bais != null) bais.close();
            } catch (IOException e) {
            }
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    // configuration info
    private void loadConfiguration() throws IOException, RecordStoreException {
        // Products and themes are loaded from their own stores; the configuration store holds only
        // timestamp, version, terms and the terms-confirmed flag, in that order.
        configuration = new ProductConfiguration();

        // Products and themes are each passed as a raw enumeration, so ProductConfiguration
        // decides how to decode the records.
        RecordEnumeration products = productStore.enumerateRecords(null, null, false);
        configuration.loadProducts(products);

        RecordEnumeration themes = themeStore.enumerateRecords(null, null, false);
        configuration.loadThemes(themes);

        RecordEnumeration timestamp = configurationStore.enumerateRecords(null, null, false);

        // Without a header record the timestamp, version and terms stay unset and termsConfirmed
        // keeps its prior value.
        if (timestamp.hasNextElement()) {
            ByteArrayInputStream bais = new ByteArrayInputStream(timestamp.nextRecord());
            DataInputStream dis = new DataInputStream(bais);
            String timeString = dis.readUTF();
            configuration.setTimestamp(timeString);
            configuration.setVersion(dis.readUTF());
            configuration.setTerms(dis.readUTF());
            termsConfirmed = dis.readBoolean();
            bais.close();
            dis.close();
        }
    }

    /**
     * Makes two POST requests: an update check, then, only when needed, a download of the new
     * configuration. Returns false when the check answer contains "[update] 0", and true after
     * merging and storing the download. All failures propagate to the caller.
     */
    public final boolean serverUpdate() throws IOException, RecordStoreException, XmlPullParserException {
        Connection conn = null;
        InputStream inputstream = null;
        try {
            conn = openConnection(PixotaMIDlet.updateCheckUrl);
            inputstream = ((InputConnection) conn).openInputStream();
            StringBuffer sb = new StringBuffer();
            int ch;
            // Each byte becomes one char with no character decoding, which is enough to search for
            // the ASCII marker.
            while ((ch = inputstream.read()) != -1) {
                sb.append((char) ch);
            }
            // The first connection is closed here because the same variables are reassigned below,
            // and the finally block only closes the second one.
            conn.close();
            inputstream.close();

            logger.debug("serverUpdate(), response string=" + sb.toString());

            // check response string
            if (sb.toString().indexOf("[update] 0") != -1) return false;

            conn = openConnection(PixotaMIDlet.updateUrl);
            inputstream = ((InputConnection) conn).openInputStream();
            ProductConfiguration newConfiguration = new ProductConfiguration(inputstream);
            // The merge changes the current configuration object in place, and that same object is
            // then stored. So updateConfiguration reads the old terms from the already merged
            // object.
            configuration.merge(newConfiguration);
            updateConfiguration(configuration);
        } finally {
            try {
                if (inputstream != null) inputstream.close();
                if (conn != null) conn.close();
            } catch (IOException e) {
                logger.debug("serverUpdate(), IOException: " + e);
            }
        }
        return true;
    }

    /**
     * Replaces the cached configuration first, then rebuilds the product and theme stores from
     * scratch and overwrites the header record. Record store errors propagate, which can leave the
     * stores partly rewritten.
     */
    private void updateConfiguration(ProductConfiguration productConfiguration) throws RecordStoreException, IOException {
        String oldTerms = "";
        if (configuration != null) oldTerms = configuration.getTerms();
        configuration = productConfiguration;

        byte[][] products = productConfiguration.serializeProducts();
        byte[][] themes = productConfiguration.serializeThemes();

        logger.debug("updateConfiguration(), products.length=" + products.length);
        logger.debug("updateConfiguration(), themes.length=" + themes.length);

        try {
            // deleteRecordStore fails while a store is open, so the held handle is closed before
            // openStore deletes and recreates it.
            productStore.closeRecordStore();
        } catch (Exception ex) {
            logger.error("updateConfiguration(), Exception: " + ex);
        }
        // create true deletes the old store, so only the freshly serialized products remain.
        productStore = openStore("productRS", true);
        for (int i = 0; i < products.length; i++) {
            logger.debug("updateConfiguration(), products[]=" + products);
            productStore.addRecord(products[i], 0, products[i].length);
        }

        try {
            themeStore.closeRecordStore();
        } catch (Exception ex) {
            logger.error("updateConfiguration(), Exception: " + ex);
        }
        // Same delete-and-recreate step as for products, so stale themes are dropped.
        themeStore = openStore("themeRS", true);
        for (int i = 0; i < themes.length; i++) {
            themeStore.addRecord(themes[i], 0, themes[i].length);
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        // The header record layout is timestamp, version, terms, flag, which loadConfiguration
        // reads back in that order.
        dos.writeUTF(productConfiguration.getTimestamp());
        dos.writeUTF(productConfiguration.getVersion());
        String terms = productConfiguration.getTerms();
        // When the new configuration carries terms, they replace the stored terms and the confirmed
        // flag is cleared; otherwise the previous terms are kept and the stored flag is written as
        // true. Note the field termsConfirmed is only reset here, not set to true in the else
        // branch.
        if (terms != null && productConfiguration.hasTerms()) {
            termsConfirmed = false;
            dos.writeUTF(terms);
            dos.writeBoolean(false);
        } else {
            dos.writeUTF(oldTerms);
            dos.writeBoolean(true);
        }
        byte[] data = bos.toByteArray();
        // The header stays a single record at ID 1.
        if (configurationStore.getNumRecords() > 0) {
            configurationStore.setRecord(1, data, 0, data.length);
        } else {
            configurationStore.addRecord(data, 0, data.length);
        }
        dos.close();
        bos.close();
    }

    public final ProductConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Rewrites the configuration header record with the same layout as updateConfiguration,
     * changing only the flag; configuration must already be loaded.
     */
    public final void storeTermsConfirmed(boolean confirmed) throws IOException, RecordStoreException {
        // The flag is cached before writing, so isTermsConfirmed reflects the new value even if
        // the write fails.
        termsConfirmed = confirmed;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeUTF(configuration.getTimestamp());
        dos.writeUTF(configuration.getVersion());
        // writeUTF throws NullPointerException when the terms are null.
        dos.writeUTF(configuration.getTerms());
        dos.writeBoolean(confirmed);
        byte[] data = bos.toByteArray();
        if (configurationStore.getNumRecords() > 0) {
            configurationStore.setRecord(1, data, 0, data.length);
        } else {
            configurationStore.addRecord(data, 0, data.length);
        }
        dos.close();
        bos.close();
    }

    public final boolean isTermsConfirmed() {
        return termsConfirmed;
    }

    // registration info
    public final void storeRegistration(String msisdn, boolean registered, boolean providerRegistered) {
        // The cached values are set before serialization, so they change even when the write
        // fails.
        this.msisdn = msisdn;
        this.registered = registered;
        this.providerRegistered = providerRegistered;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Record layout is msisdn, registered flag, provider flag; restoreRegistration reads them
            // back in that order. A null msisdn throws NullPointerException, which is not caught.
            dos.writeUTF(msisdn);
            dos.writeBoolean(registered);
            dos.writeBoolean(providerRegistered);
            byte[] data = bos.toByteArray();
            // Closing byte-array streams after toByteArray does not affect the bytes already
            // copied into data.
            dos.close();
            bos.close();
            if (registrationStore.getNumRecords() > 0) {
                registrationStore.setRecord(1, data, 0, data.length);
            } else {
                registrationStore.addRecord(data, 0, data.length);
            }
        } catch (IOException e) {
            logger.error("storeRegistration(), IOException: " + e);
        } catch (RecordStoreNotOpenException e) {
            logger.error("storeRegistration(), RecordStoreNotOpenException: " + e);
        } catch (InvalidRecordIDException e) {
            logger.error("storeRegistration(), InvalidRecordIDException: " + e);
        } catch (RecordStoreException e) {
            logger.error("storeRegistration(), RecordStoreException: " + e);
        }
    }

    /**
     * Overwrites the cached msisdn and both flags from the single registration record. An empty
     * store or a read error leaves the cached values unchanged.
     */
    private void restoreRegistration() {
        try {
            if (registrationStore.getNumRecords() == 0) return;

            RecordEnumeration e = registrationStore.enumerateRecords(null, null, false);
            byte[] bytes = e.nextRecord();

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream inputstream = new DataInputStream(bais);

            msisdn = inputstream.readUTF();
            registered = inputstream.readBoolean();
            providerRegistered = inputstream.readBoolean();

            inputstream.close();
            bais.close();
        } catch (RecordStoreException e) {
            logger.error("storeRegistration(), RecordStoreException: " + e);
        } catch (IOException e) {
            logger.error("storeRegistration(), IOException: " + e);
        }
    }

    public final String getMsisdn() {
        // Reads the store lazily: while no registration is stored this returns null, and each
        // later call retries the read.
        if (msisdn != null) return msisdn;
        restoreRegistration();
        return msisdn;
    }

    public final boolean isRegistered() {
        // Re-reads the store on every call, unlike isProviderRegistered, which returns the cached
        // field.
        restoreRegistration();
        return registered;
    }

    public final boolean isProviderRegistered() {
        // Updated only by storeRegistration, or by a restore triggered from getMsisdn or
        // isRegistered.
        return providerRegistered;
    }

    // image status info -- status and file size per image key
    public final Hashtable getImageStatuses() {
        // Always a new table. Each value is a Vector of Integer status and Integer size. An empty
        // store gives an empty table, and an IOException mid-read returns the entries parsed so
        // far.
        Hashtable hashtable = new Hashtable(10);

        try {
            RecordEnumeration enumeration = imageStatusStore.enumerateRecords(null, null, false);
            if (!enumeration.hasNextElement()) return hashtable;

            byte[] bytes = enumeration.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);

            // The record begins with the entry count, followed by that many key, status, size
            // triples.
            int numImages = dis.readInt();
            for (int i = 0; i < numImages; i++) {
                String imageKey = dis.readUTF();
                int status = dis.readInt();
                int messageSize = dis.readInt();
                Vector v = new Vector();
                v.addElement(new Integer(status));
                v.addElement(new Integer(messageSize));
                hashtable.put(imageKey, v);
                logger.debug("getImageStatus(), key=" + imageKey);
                logger.debug("getImageStatus(), vector=" + v);
            }

            dis.close();
            bais.close();
        } catch (RecordStoreException e) {
            logger.error("getImageStatus(), RecordStoreException: " + e);
        } catch (IOException e) {
            logger.error("getImageStatus(), IOException: " + e);
        }

        return hashtable;
    }

    /**
     * Writes count, then key, status, size for each entry, into one record. Each value must be a
     * Vector holding two Integers. Example: one entry "a" mapped to [2, 1500] is written as int 1,
     * UTF "a", int 2, int 1500.
     */
    public final void storeImageStatuses(Hashtable hashtable) {
        int size = hashtable.size();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            dos.writeInt(size);
            logger.debug("storeImageStatus(), #entries=" + size);
            logger.debug("storeImageStatus(), hashtable=" + hashtable);
            Enumeration keysOfHashtable = hashtable.keys();
            while (keysOfHashtable.hasMoreElements()) {
                String key = (String) keysOfHashtable.nextElement();
                dos.writeUTF(key);
                int status = ((Integer) ((Vector) hashtable.get(key)).elementAt(0)).intValue();
                dos.writeInt(status);
                int messageSize = ((Integer) ((Vector) hashtable.get(key)).elementAt(1)).intValue();
                dos.writeInt(messageSize);
                logger.debug("storeImageStatus(), key=" + key);
                logger.debug("storeImageStatus(), status=" + status);
                logger.debug("storeImageStatus(), fileSize=" + messageSize);
            }

            byte[] data = bos.toByteArray();
            dos.close();
            bos.close();

            if (imageStatusStore.getNumRecords() > 0) {
                imageStatusStore.setRecord(1, data, 0, data.length);
            } else {
                imageStatusStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            logger.error("storeImageStatus(), RecordStoreException: " + e);
        } catch (IOException e) {
            logger.error("storeImageStatus(), IOException: " + e);
        }
    }

    public final void storeCurrentState(Postcard postcard, int flow, int flowState, int source, boolean phonebookMode) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try {
            // Every other string written below must be non-null; writeUTF throws
            // NullPointerException otherwise, and that exception is not caught here.
            String messageUri = postcard.getExtra();
            // writeUTF rejects null, so a missing image locator is stored as an empty string; the
            // other postcard fields default to empty strings.
            if (messageUri == null) messageUri = "";
            dos.writeUTF(messageUri);
            dos.writeUTF(postcard.caption);
            dos.writeUTF(postcard.message);
            dos.writeUTF(postcard.theme);
            dos.writeUTF(postcard.address.getName());
            dos.writeUTF(postcard.product);
            dos.writeUTF(postcard.sender);
            dos.writeUTF(postcard.address.getHouseName());
            dos.writeUTF(postcard.address.getStreet());
            dos.writeUTF(postcard.address.getPostalCode());
            dos.writeUTF(postcard.address.getCity());
            dos.writeUTF(postcard.address.getCountry());

            // Source, phonebook mode, flow and flow state follow the twelve strings; a reader must
            // use this exact order.
            dos.writeInt(source);
            dos.writeBoolean(phonebookMode);
            dos.writeInt(flow);
            dos.writeInt(flowState);

            byte[] data = bos.toByteArray();
            dos.close();
            bos.close();

            // The state record is overwritten in place, so only the latest state is kept.
            if (stateStore.getNumRecords() > 0) {
                stateStore.setRecord(1, data, 0, data.length);
            } else {
                stateStore.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            logger.error("storeCurrentState(), RecordStoreException: " + e);
        } catch (IOException e) {
            logger.error("storeCurrentState(), IOException: " + e);
        }
    }

    // opens a record store; with create set, any existing store of that name is deleted first
    private RecordStore openStore(String storeName, boolean create) {
        // Returns null after logging when anything fails, so callers holding the result may get
        // null.
        RecordStore rs = null;
        try {
            if (create) {
                String[] stores = RecordStore.listRecordStores();
                for (int i = 0; i < stores.length; i++) {
                    if (storeName.equals(stores[i])) {
                        RecordStore.deleteRecordStore(storeName);
                    }
                }
            }
            rs = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            logger.error("openRecordStore(), Exception:" + e);
        }
        return rs;
    }

    /**
     * Opens the URL for reading with timeouts requested and POST set. It adds client headers for
     * msisdn, version and timestamp, substituting an empty string, "0.0" or a fixed timestamp when
     * the value is null. It reads configuration, so it must not run before the constructor has set
     * it.
     */
    private HttpConnection openConnection(String url) throws IOException {
        HttpConnection httpConnection = (HttpConnection) Connector.open(url, Connector.READ, true);
        httpConnection.setRequestMethod("POST");
        httpConnection.setRequestProperty("User-Agent", "Java Client: Profile/MIDP-2.0 Configuration/CLDC-1.1");
        httpConnection.setRequestProperty("locale", "US");
        httpConnection.setRequestProperty("source", PixotaMIDlet.source);
        if (msisdn != null) {
            httpConnection.setRequestProperty("x-client-msisdn", msisdn);
        } else {
            httpConnection.setRequestProperty("x-client-msisdn", "");
        }
        logger.debug("getHTTPConnection(), x-client-msisdn=" + msisdn);

        String version = configuration.getVersion();
        logger.debug("getHTTPConnection(), x-client-version=" + version);
        if (version != null) {
            httpConnection.setRequestProperty("x-client-version", version);
        } else {
            httpConnection.setRequestProperty("x-client-version", "0.0");
        }

        String timestamp = configuration.getTimestamp();
        logger.debug("getHTTPConnection, timestamp=" + timestamp);
        if (timestamp != null) {
            // The timestamp is sent wrapped in double quotes, so a stored value T becomes "T"
            // including the quote characters.
            httpConnection.setRequestProperty("x-client-timestamp", new StringBuffer("\"").append(timestamp).append("\"").toString());
        } else {
            httpConnection.setRequestProperty("x-client-timestamp", "\"1970-01-01 05:30:00.0\"");
        }
        logger.debug("getHTTPConnection(), x-client-timestamp=" + timestamp);

        return httpConnection;
    }
}
