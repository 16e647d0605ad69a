/*
 * Declares the postcard operations: XML header and body, image bytes and size, a message limit and
 * an extra string.
 */
package com.bratatra.pixota.model;

/**
 * Interface to the postcard data.
 */
public interface PostcardContent {

  int getMaxMessageLength();

  byte[] getHeader();

  String getXml();

  byte[] getImage();

  void setImage(byte[] image);

  void setXml(String xml);

  int getImageSize();

  void setExtra(String extra);

  String getExtra();
}
