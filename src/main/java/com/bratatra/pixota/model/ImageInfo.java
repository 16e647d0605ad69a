package com.bratatra.pixota.model;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Image cache mapping: the image key, the cache file it is stored in and its size.
 */
public final class ImageInfo {
                private String key;
                private String location;
                private int width;
                private int height;

                /**
                 * This constructor is package-private, so only code in the model package creates
                 * instances. The values are stored without checks.
                 */
                ImageInfo(String imageKey, String imageLocation, int imageWidth, int imageHeight) {
                    key = imageKey;
                    location = imageLocation;
                    width = imageWidth;
                    height = imageHeight;
                }

                /**
                 * writeUTF throws a UTFDataFormatException when key or location encodes to more
                 * than 65535 bytes, and a NullPointerException when either is null.
                 */
                public final byte[] serialize() throws IOException {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    // Record layout: key, location (modified UTF-8), width, height;
                    // restoreImageMappings and the filter in removeImageMapping read in this same
                    // order.
                    dos.writeUTF(key);
                    dos.writeUTF(location);
                    dos.writeInt(width);
                    dos.writeInt(height);
                    // Closing flushes the data stream into bos before its bytes are taken.
                    dos.close();
                    return bos.toByteArray();
                }

                public final String getLabel() {
                    return key;
                }

                public final String getFileName() {
                    return location;
                }

                public final int getWidth() {
                    return width;
                }

                public final int getHeight() {
                    return height;
                }
}
