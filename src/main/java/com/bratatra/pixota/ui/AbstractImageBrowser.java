package com.bratatra.pixota.ui;

import com.bratatra.pixota.model.ModelFacade;
import com.bratatra.pixota.model.ThumbnailExtractor;
import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Base class for component displaying the contents of memory storages.
 */
abstract class AbstractImageBrowser implements Runnable, CommandListener {

  protected Image folderUpIcon;
  protected Image folderIcon;
  protected Image defaultImage;
  protected Image errorImage;
  protected Image waitIcon;
  protected Image phoneMemIcon;
  protected Image memCardIcon;
  protected Image phoneMemSmallIcon;
  protected Image memCardSmallIcon;

  protected PaginatedListCanvas thumbnailList;

  protected Command imageViewCommand = new Command("Image view", Command.ITEM, 6);
  protected Command goUpCommand = new Command("Go up", Command.BACK, 0);

  protected Controller context;
  protected Logger logger;
  protected String storageRoot;
  protected String currentPath = "/";
  protected List displayModeList;
  protected int displayMode = 1; // display mode: 0=list, 1=grid
  protected int pageIndex = 0; // index of the currently displayed page
  protected int itemsPerPage = 9; // number of thumbnails per page
  protected int itemCount; // total number of browsable entries in the current folder

  protected ImageLoader imageLoader;

  protected volatile String loadingPath = ""; // image that is currently being loaded

  // keep the selected thumbnail at the same position when changing views
  private int cursorX = 0;
  private int cursorY = 0;

  private int screenOffset = 0;

  public AbstractImageBrowser(Controller context) {
    this.context = context;

    logger = Logger.getLogger("ImageBrowser");
    logger.setLevel(LogConfig.ERROR); // comment out when debugging

    // Element 0 of the model's image list holds the saved display mode as an Integer, and it is
    // written back when the user picks a mode.
    displayMode = ((Integer)context.getModel().getSettings().elementAt(0)).intValue();
    setDisplayMode(displayMode);

    // A non-zero vertical image offset gives a taller row height, offset minus 3 pixels, for
    // folder pages only.
    if (PixotaMIDlet.imageOffsetY != 0) {
      screenOffset = PixotaMIDlet.imageOffsetY - 3;
    }

    try {
      folderUpIcon = Image.createImage("/folder_up.png");
    } catch (IOException e) {
    }
    try {
      folderIcon = Image.createImage("/folder.png");
    } catch (IOException e) {
    }
    try {
      defaultImage = Image.createImage("/default_image.png");
    } catch (IOException e) {
    }
    try {
      waitIcon = Image.createImage("/wait_icon.png");
    } catch (Exception e) {
    }
    try {
      errorImage = Image.createImage("/imgerror.png");
    } catch (IOException e) {
    }
    try {
      phoneMemIcon = Image.createImage("/phone_mem.png");
    } catch (IOException e) {
    }
    try {
      memCardIcon = Image.createImage("/mem_card.png");
    } catch (IOException e) {
    }
    try {
      phoneMemSmallIcon = Image.createImage("/phone_mem_small.png");
    } catch (IOException e) {
    }
    try {
      memCardSmallIcon = Image.createImage("/mem_card_small.png");
    } catch (IOException e) {
    }
  }

  public abstract void prepareView();

  public abstract Image frameImage(Image image, String fileName);

  public abstract Image getThumbnail(String absFileName);

  public abstract Image getPlaceholder(String filename);

  public void commandAction(final Command c, Displayable d) {
    context.getMIDlet().commandAction(c, d); // handle 'About' and 'Exit' commands
                                             // always

    if (d == thumbnailList) {
      if (c == goUpCommand) {

        // At the root there is no level above; changeDirectory("UP") would return without a change
        // anyway.
        if (!currentPath.equals("/")) { // go up in directory hierarchy
          stopImageLoader();
          pageIndex = 0;
          changeDirectory("UP");
          showDirectory();
        }
      } else if (c == imageViewCommand) {
        Display.getDisplay(context.getMIDlet()).setCurrent(getDisplayModeList());
      }
    } else if (d == displayModeList) {
      // Choosing a mode sends the cursor back to the first item of the first page, because the
      // number of items per page changes with the mode.
      if (c == List.SELECT_COMMAND) {
        stopImageLoader();
        pageIndex = 0;
        cursorX = 0; // reset cursor position
        cursorY = 0;
        thumbnailList.setSelection(0, 0);

        int selectedIndex;
        if ((selectedIndex = displayModeList.getSelectedIndex()) == 0) {
          setDisplayMode(0);
        } else if (selectedIndex == 1) {
          setDisplayMode(1);
        }

        ModelFacade model = context.getModel();
        Vector list = model.getSettings();
        list.setElementAt(new Integer(displayMode), 0);
        model.storeSettings(list);

        showDirectory();
      }
    }
  }

  // implementation of the Runnable interface
  public final void run() {
    try {
      showDirectory();
    } catch (Exception ex) {
      logger.debug("run(), Exception: " + ex);
    }
  }

  protected final void previousPage() {
    stopImageLoader();

    cursorX = thumbnailList.getSelectedColumn();
    if (displayMode == 0) {
      // Going back puts the cursor in the last row of the new page so it seems to move on from the
      // top of the old one.
      cursorY = itemsPerPage - 1;
    } else {
      cursorY = thumbnailList.getColumns() - 1;
    }

    int pageCount;
    // pageCount is the index of the last page, not the number of pages: 20 items at 9 per page
    // gives 2, so pages 0 to 2. With fewer than itemsPerPage items there is one page and paging
    // does nothing.
    if ((pageCount = itemCount / itemsPerPage) == 0) {
      return;
    }
    if (pageIndex == 0) {
      pageIndex = pageCount;
    } else {
      pageIndex--;
    }
    showDirectory();
  }

  protected final void nextPage() {
    stopImageLoader();

    cursorX = thumbnailList.getSelectedColumn();
    cursorY = 0;

    int pageCount;
    if ((pageCount = itemCount / itemsPerPage) == 0) {
      return;
    }
    if (pageIndex == pageCount) {
      pageIndex = 0;
    } else {
      pageIndex++;
    }
    showDirectory();
  }

  protected final void changeDirectory(String dirName) {
    // At the root any name except "UP" first becomes the path and is then mapped to its storage
    // location by the branches below.
    if (currentPath.equals("/")) {
      if (dirName.equals("UP")) {
        return;
      } else {
        currentPath = dirName;
      }
    }

    if (dirName.equals("UP")) {
      if (currentPath.equals(PixotaMIDlet.imagePhonePath)) {
        currentPath = "/";
      } else if (currentPath.equals(PixotaMIDlet.imageMcStandardPath)
          && PixotaMIDlet.imageMcCustomPath == null) {
        currentPath = "/";
      } else if (currentPath.equals(PixotaMIDlet.imageMcStandardPath)
          || currentPath.equals(PixotaMIDlet.imageMcCustomPath)) {
        currentPath = "Memory Card/";
      } else {
        int lastSlash;
        // The search starts before the trailing slash, so "a/b/c/" becomes "a/b/".
        if ((lastSlash = currentPath.lastIndexOf('/', currentPath.length() - 2)) != -1) {
          currentPath = currentPath.substring(0, lastSlash + 1);
        } else {
          currentPath = "/";
        }
      }
    } else if (dirName.equals("Phone memory/")) {
      currentPath = PixotaMIDlet.imagePhonePath;
      storageRoot = "Phone memory/";
    } else if (dirName.equals("Memory Card/") && PixotaMIDlet.imageMcCustomPath != null) {
      currentPath = "Memory Card/";
      storageRoot = "Memory Card/";
    } else if (dirName.equals("Memory Card/") && PixotaMIDlet.imageMcCustomPath == null) {
      currentPath = PixotaMIDlet.imageMcStandardPath;
      storageRoot = "Memory Card/";
    } else if (dirName.equals("Standard Folder/")) {
      currentPath = PixotaMIDlet.imageMcStandardPath;
    } else if (dirName.equals("Custom Folder/")) {
      currentPath = PixotaMIDlet.imageMcCustomPath;
    } else {
      currentPath += dirName;
    }
  }

  protected final void showDirectory() {

    Vector images = new Vector(9);
    Display display = Display.getDisplay(context.getMIDlet());

    if ("/".equals(currentPath)) { // Browser is at root level, display top-level
                                    // folders
      images.addElement(new PhotoItem("Phone memory/", phoneMemIcon, null));

      Vector roots;
      // Slot 0 of images is always phone memory; a memory card entry is added only when more than
      // one root is listed.
      if ((roots = context.getModel().getRoots()) == null) {
        return; // memory locations could not be listed
      }

      if (roots.size() > 1) { // mmc attached
        images.addElement(new PhotoItem("Memory Card/", memCardIcon, null));
      }
      thumbnailList = new PaginatedListCanvas("", images, PixotaMIDlet.thumbHeight, display, this,
          0, 1, 0, null);
      thumbnailList.setSelection(0, 0);
    } else if (currentPath.equals("Memory Card/") && PixotaMIDlet.imageMcCustomPath != null) {
      images.addElement(new PhotoItem("UP", folderUpIcon, null));
      images.addElement(new PhotoItem("Standard Folder/", memCardIcon, null));
      images.addElement(new PhotoItem("Custom Folder/", memCardIcon, null));

      thumbnailList =
          new PaginatedListCanvas("", images, PixotaMIDlet.thumbHeight, display, this, 0, 1, 0,
              memCardSmallIcon);
      thumbnailList.setSelection(0, 0);
    } else { // display contents of a folder
      int fileCount = 0;
      Enumeration elements;
      int offset = 0;

      // The "UP" item takes one slot on the first page only, leaving one fewer slot for files
      // there.
      if (pageIndex == 0) {
        images.addElement(new PhotoItem("UP", folderUpIcon, null));
        offset = (pageIndex == 0) ? 1 : 0; // if UP icon in use offset is 1
      }

      if ((elements = context.getModel().getDirectoryElements("file:///" + currentPath)) == null) {
        return; // could not load thumbnails
      }

      while (elements.hasMoreElements()) {
        String fileName = (String)elements.nextElement();

        // fileCount counts every browsable entry in the folder, not only those shown, so it also
        // sets itemCount and the page count.
        if (isBrowsable(fileName)) {
          ++fileCount;
          // only display images for the currently selected page
          if (pageIndex == 0
              && !(fileCount >= pageIndex * itemsPerPage && images.size() <= itemsPerPage - offset)) {
            continue;
          } else if (!(fileCount >= (pageIndex) * itemsPerPage && images.size() + 1 <= itemsPerPage)) {
            continue;
          }

          if (isImageFile(fileName)) {
            images.addElement(new PhotoItem(fileName, getThumbnail(fileName), null));
          } else if (fileName.endsWith("/")) {
            images.addElement(new PhotoItem(fileName, folderIcon, null));
          }
        }
      }
      itemCount = fileCount;

      // In grid view with fewer than 3 items the saved column may point past the last item, so it
      // is moved onto the last one.
      if ((displayMode == 1) && (images.size() < 3)) {
        cursorX = images.size() - 1; // fix cursor position if fewer than 3 items are shown
      }

      String path = ""; // relative path to be displayed as list title
      int len = currentPath.length();

      // The list title is the path below the storage root, with a trailing slash, and empty at the
      // storage root.
      if (storageRoot.equals("Phone memory/")) {
        if (len != PixotaMIDlet.imagePhonePath.length()) {
          path = currentPath.substring(PixotaMIDlet.imagePhonePath.length(), currentPath.length() - 1)
              + "/";
        }
      } else if (storageRoot.equals("Memory Card/")) {
        if (currentPath.indexOf(PixotaMIDlet.imageMcStandardPath) != -1) {
          if (len != PixotaMIDlet.imageMcStandardPath.length()) {
            path = currentPath.substring(PixotaMIDlet.imageMcStandardPath.length(), currentPath.length() - 1)
                + "/";
          }
        } else if (currentPath.indexOf(PixotaMIDlet.imageMcCustomPath) != -1 && len != PixotaMIDlet.imageMcCustomPath.length()) {
          path = currentPath.substring(PixotaMIDlet.imageMcCustomPath.length(), currentPath.length() - 1)
              + "/";
        }
      }

      Image icon = phoneMemSmallIcon;
      if (storageRoot.equals("Memory Card/")) {
        icon = memCardSmallIcon;
      }

      thumbnailList = new PaginatedListCanvas(path, images, PixotaMIDlet.thumbHeight + screenOffset,
          display, this, displayMode, fileCount / itemsPerPage + 1, pageIndex, icon);

      // A full page, or a move forward, keeps the saved cursor; a shorter page reached by going
      // back selects its last item.
      if (!(images.size() < itemsPerPage) || cursorY == 0) {
        thumbnailList.setSelection(cursorX, cursorY);
      } else { // position the cursor in the last row
        thumbnailList.selectLast();
      }
    }

    // The cursor is cleared after each view is built so that only the next paging step carries a
    // position over.
    cursorX = 0; // begin the selection in each new browsed folder in the
                  // leftmost column
    cursorY = 0;

    prepareView();

    addCommands(context.getMIDlet().isPreselected());
    thumbnailList.setCommandListener(this);
    Display.getDisplay(context.getMIDlet()).setCurrent(thumbnailList);

    // At the root only fixed icons are shown, so no loader is started.
    if (!"/".equals(currentPath)) {
      startImageLoader();
    }
  }

  /**
   * Extract thumbnail images from image/photo files and cache those images.
   */

  private void startImageLoader() {
    imageLoader = new ImageLoader();

    // start image loader

    imageLoader.setLock(this);

    Thread loader = new Thread(imageLoader);
    // With this setting the loader runs at lowest priority so key handling stays responsive.
    if (PixotaMIDlet.uiPriority) {
      loader.setPriority(Thread.MIN_PRIORITY);
    }
    loader.start();
  }

  /**
   * Loads the thumbnails of the currently displayed page in the background.
   */
  class ImageLoader implements Runnable {
    private JpegImageData decoder;
    private volatile boolean running = false;
    private volatile boolean finished = false;
    private Object lock;

    public final void run() {
      running = true;

      ModelFacade model = context.getModel();
      Image thumbnail = null;

      if (currentPath.equals("/")) return; // nothing to do

      if (!running) { // check for stop command
        return;
      }

      byte[] fileBuffer = null;

      // skip "Up" icon in paginated list
      for (int index = pageIndex == 0 ? 1 : 0; index < thumbnailList.getItemCount() && running; ++index) {

        String thumbnailName = thumbnailList.getItem(index).getName();
        String absName = "file:///" + currentPath + thumbnailName;

        try {
          if (thumbnailName.endsWith("/") || !isBrowsable(absName)) {
            continue;
          }

          if (!running) { // check for exit command
            return;
          }

          if (model.hasCachedImage(absName)) {
            // A cached image is stored as raw bytes plus its width and height, so it is rebuilt
            // into ARGB ints here instead of being decoded again.
            int[] pixels = PixelConverter.toArgbInts(model.getCachedImage(absName));
            int[] dimensions = model.getCachedImageSize(absName);
            thumbnail = Image.createRGBImage(pixels, dimensions[0], dimensions[1], false);
          } else if (PixotaMIDlet.supportsThumbnail) {
            int fileSize; // size of the currently retrieved file
            if ((fileSize = model.getFileSize(absName)) == -1) { // something went
                                                                    // wrong, abort
                                                                    // retrieving the
                                                                    // file
              throw new IOException("cannot read " + absName);
            }

            // Only the first 10 kB are read when looking for an embedded thumbnail; a 25 kB file
            // yields a 10240-byte buffer, a 4 kB file is read whole.
            if (fileSize > 10 * 1024) { // 10kB
              fileBuffer = model.getData(absName, 0, 10 * 1024);
            } else {
              fileBuffer = model.getData(absName, 0, fileSize);
            }
            if (fileBuffer == null) {
              throw new IOException("cannot read " + absName);
            }

            if (!running) { // check for stop command
              return;
            }

            byte[] thumb = ThumbnailExtractor.extractThumbnail(new ByteArrayInputStream(fileBuffer));

            if (!running) { // check for stop command
              return;
            }

            // When no embedded thumbnail is found the whole file is read and decoded, which can
            // cost far more memory than the 10 kB chunk.
            if (thumb == null) { // image doesn't contain a thumbnail, use the
                                  // whole image
              thumb = model.readFile(absName);
            }
            if (thumb == null) {
              throw new IOException("cannot read " + absName);
            }

            if (!running) { // check for stop command
              return;
            }

            thumbnail = Image.createImage(thumb, 0, thumb.length);

          } else {
            // set currently loading path
            loadingPath = absName;

            PhotoItem item = thumbnailList.getItem(index);
            item.setThumbnail(getPlaceholder(absName));

            // replace list item with placeholder
            thumbnailList.setItem(index, item);

            if ((fileBuffer = model.readFile(absName)) == null) { // image file could not be read
              throw new IOException("cannot read " + absName);
            }

            decoder = new JpegImageData();

            int[] res = decoder.extractResolution(fileBuffer);

            if (!running) { // check for exit command
              return;
            }

            // Only JPEGs larger than the maximum size are decoded here at one pixel in eight and
            // cached; smaller or unreadable ones drop through to Image.createImage on the whole
            // file below.
            if (res != null
                && (res[0] > PixotaMIDlet.maximumJpegWidth || res[1] > PixotaMIDlet.maximumJpegHeight)) {

              if (!running) { // check for exit command
                return;
              }

              decoder.decode(fileBuffer);
              int[] pixels = decoder.getPixels();
              int width = decoder.getWidth();
              int height = decoder.getHeight();

              decoder = null;

              if (!running) { // check for exit command
                return;
              }

              // create cache Image
              model.cacheImage(absName,
                  PixelConverter.toRgbaBytes((thumbnail = Image.createRGBImage(pixels, width,
                      height, false))), width, height);
            }
            decoder = null;
          }

          if (!running) { // check for exit command
            return;
          }

          if (thumbnail == null) {
            // thumbnail is still null when the JPEG was within the size limit or its resolution
            // could not be read, so the full file bytes are decoded by the platform.
            thumbnail = Image.createImage(fileBuffer, 0, fileBuffer.length);
          }

          fileBuffer = null;

          if (!running) { // check for exit command
            return;
          }
          Image resizedThumb = org.kobjects.lcdui.ScaleImage.scaleImage(thumbnail,
              PixotaMIDlet.thumbWidth, PixotaMIDlet.thumbHeight);
          thumbnail = null;

          if (!running) { // check for exit command
            return;
          }

          Image framedThumb = frameImage(resizedThumb, absName);

          if (!running) { // check for exit command
            return;
          }

          // replace placeholder with thumbnail image
          PhotoItem item = thumbnailList.getItem(index);
          item.setThumbnail(framedThumb);
          thumbnailList.setItem(index, item);

          if (!running) { // check for exit command
            return;
          }
        } catch (OutOfMemoryError e) {
          logger.error("ImageLoader.run(), thread=" + Thread.currentThread() + ", " + "OutOfMemoryError: " + e);
          if (!running) { // check for exit command
            return;
          }
          // replace placeholder with error image
          PhotoItem item = thumbnailList.getItem(index);
          item.setThumbnail(errorImage);
          thumbnailList.setItem(index, item);
        } catch (Exception e) {
          logger.error("ImageLoader.run(), thread=" + Thread.currentThread() + ", "
              + "Exception: " + e);
          if (!running) { // check for exit command
            return;
          }
          // replace placeholder with error image
          PhotoItem item = thumbnailList.getItem(index);
          item.setThumbnail(errorImage);
          thumbnailList.setItem(index, item);
        }

        // already finished with this item
        loadingPath = "";
      }
    }

    protected final void stop() {
      // The flag is cleared before the lock is notified, so a waiting thread only continues once
      // the loader will stop at its next check.
      running = false;

      if (decoder != null) {
        decoder.release();
        decoder = null;
      }

      // lock is the browser set through setLock, and stopImageLoader waits on it; setLock must be
      // called before the loader can be stopped.
      // finished is set under the lock that stopImageLoader checks it under, so it either skips
      // the wait or is woken by this notify.
      synchronized (lock) { // notify calling thread
        finished = true;
        lock.notify();
      }
    }

    protected final void setLock(Object lock) {
      this.lock = lock;
    }

    protected final boolean isFinished() {
      return finished;
    }
  }

  /**
   * Decodes JPEG data on a worker thread, keeping every 8th pixel in both directions.
   */
  static class JpegImageData {

    private int columns = 0;
    private int rows = 0;
    private int blockSize = 8;

    private int pixels[];

    Logger logger = Logger.getLogger("JPEGImageData");

    {
      logger.setLevel(LogConfig.ERROR); // comment out when debug logging is
                                        // needed
    }

    public void setSize(int width, int height) throws Exception {

      // A partial block keeps its first pixel; a width of 100 gives 13 columns.
      columns = (width + blockSize - 1) / blockSize;
      rows = (height + blockSize - 1) / blockSize;

      pixels = new int[(columns * rows)];
    }

    public void setPixel(int x, int y, int argb) {
      // Only pixels whose x and y are both multiples of blockSize are stored, one per 8x8 block.
      if ((x % blockSize == 0) && (y % blockSize == 0)) {
        pixels[x / blockSize + y / blockSize * columns] = argb;
      }
    }

    private JpegDecoder decoder;
    private Thread worker;

    /**
     * The decoding runs on its own high-priority thread while the caller blocks until it is done;
     * release() can interrupt the worker from outside.
     */
    public void decode(final byte[] data) { // creates an image from a
                                              // byte array containing
                                              // the jpeg data

      worker = new Thread() {
        public void run() {
          try {
            decoder = new JpegDecoder();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            decoder.decode(bais, JpegImageData.this);

          } catch (Exception e) {
            logger.error("createImage(), Exception: " + e);
            pixels = null; // no partly decoded image
          } catch (OutOfMemoryError e) {
            logger.error("createImage(), OOME!");
            pixels = null;
          }

          synchronized (JpegImageData.this) {
            JpegImageData.this.notify();
          }
        }
      };
      worker.setPriority(Thread.MAX_PRIORITY);

      synchronized (this) {
        try {
          // The worker notifies only when it ends, and an interrupt also ends the wait; after this
          // call the decoder and worker are cleared. It starts while this thread holds the monitor,
          // so its notify cannot come before the wait.
          worker.start();
          this.wait();
        } catch (InterruptedException e) {
          logger.debug("createImage(), InterruptedException=" + e);
        }
      }

      decoder = null;
      worker = null;
    }

    public int getWidth() {
      return columns;
    }

    public int getHeight() {
      return rows;
    }

    public int[] getPixels() {
      return pixels;
    }

    public int[] extractResolution(final byte[] data) {
      int resolution[] = null;
      worker = new Thread() {
        public void run() {
          try {
            decoder = new JpegDecoder();

            decoder.decode(data);

          } catch (Exception e) {
            logger.error("extractResolution(), Exception: " + e);
          } catch (OutOfMemoryError e) {
            logger.error("extractResolution(), OOME!");
          }

          synchronized (JpegImageData.this) {
            JpegImageData.this.notify();
          }
        }
      };

      worker.setPriority(Thread.MAX_PRIORITY);

      synchronized (this) {
        try {
          worker.start();
          this.wait();
        } catch (InterruptedException e) {
          logger.debug("createImage(), InterruptedException=" + e);
        }
      }

      worker = null;

      // If decoding failed before a resolution was read this may be null, and the caller treats
      // null as unknown and skips the scaled decode.
      resolution = decoder.getResolution();
      decoder = null;

      return resolution;
    }

    public void release() {
      if (decoder != null) decoder.release();
      if (worker != null) worker.interrupt();
      decoder = null;
      worker = null;

      logger.debug("stop(), leave method.");
    }
  }

  /**
   * Stops an image loader.
   */
  protected final void stopImageLoader() {
    // Does nothing if no loader was ever started.
    if (imageLoader != null) {

      // the loader is stopped from a separate thread: the loader current now, even if a new one
      // has started by the time the thread runs
      final ImageLoader loader = imageLoader;
      new Thread() {
        public void run() {
          loader.stop();
        }
      }.start();

      synchronized (this) { // wait for the image loader thread to finish
        try {
          // The wait is skipped when stop() has already finished, because its notify would then
          // have come too early to wake this thread.
          if (!loader.isFinished()) {
            this.wait();
          }
        } catch (InterruptedException e) {
          logger.error("commandAction(), Exception while waiting for stopping the image loader: "
              + e);
        }
      }
    }
  }

  /**
   * Returns true if the file name ends with a supported image extension (jpg, png, bmp or gif).
   */
  private static boolean isImageFile(String fileName) {
    return fileName.endsWith("jpg") || fileName.endsWith("JPG") || fileName.endsWith("png")
        || fileName.endsWith("PNG") || fileName.endsWith("bmp") || fileName.endsWith("BMP")
        || fileName.endsWith("gif") || fileName.endsWith("GIF");
  }

  /**
   * Checks if a file is browsable. Returns true if the file is an image or folder.
   *
   * Folders which names end with "temp/" also return false.
   *
   * @param entryName
   *          the name of the directory entry
   * @return true if the entry name ends with a valid extension or if it is a directory.
   */
  private boolean isBrowsable(String entryName) {
    // Folders whose name ends in "temp/" are hidden, and the check comes before the folder test
    // below.
    if (entryName.endsWith("temp/")) {
      return false;
    }

    if (!isImageFile(entryName) && !entryName.endsWith("/")) {
      return false;
    }

    return true;
  }

  /**
   * Sets the display mode for the image list.
   *
   * @param mode
   *          one of the following modes: 0=list view, 1=grid view
   */
  private void setDisplayMode(int mode) {
    displayMode = mode;

    if (mode == 0) {
      // List view takes its page size from the MIDlet setting; grid view is always 3x3.
      itemsPerPage = PixotaMIDlet.listItems;
    } else if (mode == 1) {
      itemsPerPage = 9;
    }
  }

  private void addCommands(boolean includeMenu) {
    if (includeMenu) {
      PixotaMIDlet midlet = context.getMIDlet();

      thumbnailList.addCommand(midlet.aboutCommand);
      thumbnailList.addCommand(midlet.termsCommand);
      thumbnailList.addCommand(midlet.helpCommand);
      thumbnailList.addCommand(midlet.exitCommand);
    } else {
      thumbnailList.addCommand(goUpCommand);
      thumbnailList.addCommand(Commands.backEndCommand);
    }
  }

  private List getDisplayModeList() {
    if (displayModeList == null) {
      displayModeList = new List("Select photo display", List.IMPLICIT);
      displayModeList.append("List display", null);
      displayModeList.append("Grid display", null);
      displayModeList.setCommandListener(this);
    }

    return displayModeList;
  }
}
