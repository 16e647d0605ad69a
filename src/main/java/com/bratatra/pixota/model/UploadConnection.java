/*
 * Uploads one postcard or photo-album request to the HTTP service as XML, with the image
 * Base64-encoded between a header and trailing XML, and can resume a broken upload from an offset
 * the server reports. A queue thread starts run(), which calls sendWithRetry() until running turns
 * false; sendWithRetry() drives sendHttp(), which first asks the server for its offset with an
 * empty POST, then sends the header, the encoded chunks and the trailing XML through
 * sendViaHttpConnection(). That method splits each payload into POSTs of at most 28086 bytes and
 * stamps the queue's timestamp after each full one, which the queue's run() loop compares between
 * wake-ups to detect a stalled transfer. The running, succeeded and connectionOk flags are read by
 * the queue to remove, restart or interrupt the upload. A separate path sends a registration SMS
 * and starts a listener thread for the replies.
 */
package com.bratatra.pixota.model;

import com.bratatra.pixota.ui.PixotaMIDlet;
import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Class that is used to send data into the upload service. Created with each transmission to enable resuming the transmission.
 */
public final class UploadConnection implements Runnable
{
    /**
     * Source of the MSISDN, file sizes and data reads, and target of all listener notifications;
     * each notification here is preceded by host.enable().
     */
    private ModelFacade host;
    /**
     * Set by the queue through setQueue() before it starts the thread; sendWithRetry() and
     * sendViaHttpConnection() dereference it, so run() needs it set first.
     */
    private ConnectionQueue queue;
    
    /**
     * Supplies the header bytes, the trailing XML, the in-memory image and its size; its
     * getExtra() value becomes imageLocator.
     */
    private PostcardContent request;
    
    /**
     * Unique number identifying the transmission session.
     */
    private String documentId;
    /**
     * Only 1 is ever assigned in this code, and sendHttp() runs only while it is 1.
     */
    private int state;
    
    /**
     * Url of the image's storage location in NVRAM.
     */
    private String imageLocator;
    /**
     * Set only after the final response contains "Success"; the queue then removes this connection
     * from its list.
     */
    private boolean succeeded = false;
    /**
     * run() sets it true; it is cleared on success, after the third failure, on an
     * InterruptedIOException, or from outside through setRunning(false). sendHttp() and
     * sendViaHttpConnection() poll it to stop early.
     */
    private boolean running = false;
    /**
     * Cleared when an IOException other than InterruptedIOException escapes
     * sendViaHttpConnection(); reset by each run(). The queue interrupts this thread only while it
     * is still true.
     */
    private boolean connectionOk = true;
    
    /**
     * HTTP connection of the current request.
     */
    private HttpConnection httpConnection;
    /**
     * Stream and connection are kept as fields so closeConnection() can be called from the queue
     * thread to abort a blocked write or read.
     */
    private OutputStream outputStream;
    private InputStream inputStream;
    
    /**
     * Counter used to track the transmission progress.
     */
    private int bytesSent = -1;
    /**
     * Failures are counted across all retries of one run(); the third ends the upload and halts
     * the queue.
     */
    private int retryCount = 0;
    /**
     * Created on the first sendRegistrationSms() call and kept, so later calls reuse the same
     * listener and only send another SMS.
     */
    private Runnable smsReceiver;

    public Logger log;
    
    /**
     * The ID built here goes out with every POST of the document; sendWithRetry() replaces it
     * after a response failure.
     */
    public UploadConnection(ModelFacade host, PostcardContent request)
    {
        this.host = host;
        this.request = request;
        
        log = Logger.getLogger("Connection");
        log.setConfig(LogConfig.DEBUG);
        
        // A null request leaves imageLocator null, which later makes sendHttp() read data from the
        // in-memory image.
        if(request != null)
        {
            this.imageLocator = request.getExtra();
            log.debug("Connection(), _imageLocator="+imageLocator);
        }
        
        //
        // Construct unique document ID string for this connection (X-document-id -HTTP header field):
        //
        if(this.host.getMsisdn() == null)
        {
            // Without an MSISDN the ID is the current time followed by a random long, joined as
            // text through the "" concatenation.
            documentId = System.currentTimeMillis() + "" + new Random().nextLong();
        }
        else if(this.host.getMsisdn().equals(""))
        {
            // With an empty MSISDN the suffix is a random long when there is no request, the file
            // size when the image is stored under a locator, or the in-memory image size
            // otherwise.
            if(request == null)
            {
                documentId = System.currentTimeMillis() + "" + new Random().nextLong();
            }
            else if(imageLocator != null)
            {
                try
                {
                    // If reading the size throws, the exception is logged and documentId remains
                    // null.
                    documentId = System.currentTimeMillis() + "" + this.host.getFileSize(imageLocator);
                }
                catch(IOException e)
                {
                    log.debug("Constructor(), IOException when reading filesize: " + e);
                }
            }
            else if(imageLocator == null)
            {
                documentId = System.currentTimeMillis() + "" + request.getImageSize();
            }
        }
        else // Use MSISDN:
        {
            // Example: time 1000 and MSISDN "123" give the ID "1000123".
            documentId = System.currentTimeMillis() + "" + this.host.getMsisdn();
        }
        
        // Marks the connection as ready for sendHttp().
        state = 1;
    }

    public final void run()
    {
        log.debug("run(), Connection thread started: " + Thread.currentThread());
        // These resets let a connection that the queue restarted after a stall begin again with a
        // zero retry count and a set connectionOk flag.
        running = true;
        connectionOk = true;
        retryCount = 0;
        // Each pass is one full attempt; an attempt that fails with an ordinary exception returns
        // with running still true, so the loop starts a new attempt that re-reads the server
        // offset.
        while(running)
        {
            log.debug("run(), _isRunning!");
            sendWithRetry();
            log.debug("run(), after send() _isRunning=" + running);
        }
        log.debug("run() after while");
    }
    
    /**
     * Goes through necessary send methods, retry is being performed if not succeeded. If sending has fails three (3)
     * times, user is informed via automatic notification.
     */
    private void sendWithRetry()
    {
        try
        {
            if(state == 1)
            {
                sendHttp();
            }
            // Reached after sendHttp() returns, whether it finished or stopped early because
            // running turned false; drops the request's in-memory image.
            request.setImage(null);
        }
        catch(ResponseException g)
        {
            // A malformed or unsuccessful response is retried at once by recursion with a fresh
            // document ID, so the next attempt starts a new document on the server.
            retryCount++;
            // The == test relies on run() resetting retryCount to zero; exactly the third failure
            // stops the upload.
            if(retryCount == 3)
            {
                running = false;
                // haltQueue() also clears the queue's thread reference, so after resume() the
                // queue starts a fresh thread for this connection.
                queue.haltQueue();
                host.enable();
                host.notifyListeners("connection_failure", null);
                return;
            }
            
            // Create new doc_id at specific point:
            if(host.getMsisdn() != null)
            {
                // Without an MSISDN the new ID is only the current time, unlike the random suffix
                // the constructor uses.
                documentId = System.currentTimeMillis() + "" + host.getMsisdn();
            }
            else
            {
                documentId = System.currentTimeMillis() + "";
            }
            
            // Retry:
            sendWithRetry();
            return;
        }
        catch(Exception e)
        {
            log.error("send(), Exception: " + e);
            // Other failures share the counter with response failures, so any mix of three
            // failures stops the upload.
            retryCount++;
            if(retryCount == 3)
            {
                running = false;
                queue.haltQueue();
                host.enable();
                host.notifyListeners("connection_failure", null);
            }
            // An interrupted transfer ends the loop in run() without marking success; the queue
            // decides whether the connection is restarted.
            if(e instanceof InterruptedIOException)
            {
                running = false;
                log.debug("send() after setting _isRunning to false withing the catchblock");
            }
        }
    }

    /**
     * Sends an image to the HTTP/XML service. Reading data from storage, computing pre and postfixes for the
     * transmission and transmitting these to the server.
     * 
     * @throws IOException
     */
    private void sendHttp() throws Exception
    {
        String response = "";
        /*
         * Send zero length content and get the offset value in the response header:
         */
        try
        {
            // The empty POST carries X-Document-length 0 and serves to read how far the server
            // already got with this document ID.
            response = sendViaHttpConnection("".getBytes(), 0, 0, 0);
        }
        catch(InterruptedIOException e)
        {
            log.error("sendHTTP(), InterruptedIOException when reading offset:" + e);
            throw e;
        }
        catch(IOException e)
        {
            log.error("sendHTTP(), IOException when reading offset:" + e);
            throw e;
        }

        /* 
         Parse response: 
         */
        int offsetIndex = -1;
        //
        if((offsetIndex = response.indexOf("Postcard")) == -1) // No offset value -> throw exception to trigger retry.
        {
            // Throwing ResponseException is what makes sendWithRetry() retry immediately with a
            // new ID.
            throw new ResponseException();
        }
        // Takes the text starting 11 characters after the start of the match and trims it before
        // parsing.
        String offsetString = response.substring(offsetIndex + 11);
        offsetString = offsetString.trim();
        int offset = 0; // Default offset is zero from the beginning.
        try
        {
                // An unparsable value leaves offset at 0, so the whole document is sent again.
                offset = Integer.parseInt(offsetString);
        }
        catch(NumberFormatException e)
        {
            log.error("sendHTTP(), NumberFormatException: " + e);
        }
        log.debug("sendHTTP(), offset received=" + offset);

        byte[] preXml = request.getHeader();
        // The trailing XML is converted with the platform default encoding.
        byte[] postXml = request.getXml().getBytes();
        int dataStartIndex = 0;
        int dataLength = -1;

        /*
         * Get image data:
         */
        if(imageLocator == null)
        {
            // dataLength is the raw image size in bytes, before encoding.
            dataLength = request.getImageSize();
        }
        else
        {
            dataLength = host.getFileSize(imageLocator);
        }
        // A -1 size means the image could not be measured; the attempt fails and counts as one of
        // the three tries.
        if(dataLength == -1)
        {
            throw new IOException("image size unknown");
        }

        // numChunksToSkip counts raw chunks already covered by the offset and is reused below for
        // the progress value.
        int numChunksToSkip = 0;
        int remainder = 0;
        // totalSent counts bytes the server holds for this document ID; it starts at the reported
        // offset.
        int totalSent = offset;

        /*
         * Send pre content:
         */
        if(offset < preXml.length)
        {
            // Only the unsent tail of the header is posted when the offset falls inside it;
            // otherwise the header is skipped entirely.
            try
            {
                // 10000000 is passed because the total length is not known yet, as the method's
                // documentation describes.
                sendViaHttpConnection(preXml, offset, preXml.length - offset, 10000000);
                totalSent = preXml.length;
            }
            catch(InterruptedIOException e)
            {
                log.error("sendHTTP(), InterruptedIOException when writing pre content:" + e);
                throw e;
            }
            catch(IOException e)
            {
                log.error("sendHTTP(), InterruptedIOException when writing pre content:" + e);
                throw e;
            }
        }

        /*
         * Compute start index for data location (in NVRAM) and for Base 64 encoded data: totalSent variable is needed
         * because possible errors may reduce the amount of data received by the server. If data is wanted to continue
         * from previous location, this must be computed and prefered.
         */
        numChunksToSkip = (offset - preXml.length) / 28086;
        // The code maps every 28086 encoded bytes onto 20385 raw bytes. Example: a 100-byte header
        // and offset 30000 give numChunksToSkip = 29900 / 28086 = 1, dataStartIndex = 20385 and an
        // encoded start of 29900 - 28086 = 1814, so the second raw chunk is re-encoded and its
        // first 1814 encoded bytes are skipped.
        dataStartIndex = numChunksToSkip * 20385;
        int encodeDataStartIndex = offset - preXml.length - numChunksToSkip * 28086;
        if(encodeDataStartIndex < 0) // "No part of the encoded data has been sent since this is the first HTTP POST offset (pre content has to be skipped)."
        {
            // Example: with a 100-byte header and offset 50, integer division truncates -50 /
            // 28086 to 0, the encoded start is -50 and is clamped here to 0.
            encodeDataStartIndex = 0;
        }
        log.debug("sendHTTP(), numChunksToSkip=" + numChunksToSkip);
        log.debug("sendHTTP(), dataStartIndex=" + dataStartIndex);
        log.debug("sendHTTP(), dataLength=" + dataLength);
        log.debug("sendHTTP(), encodedStartIndex=" + encodeDataStartIndex);
        int i;

        ByteArrayInputStream byteInputStream = null;
        byte[] chunk;
        // An empty locator is treated like a null one: data comes from the request's in-memory
        // image, positioned at the first raw chunk to resend. With a locator, host.getData() reads
        // each chunk instead.
        if(imageLocator == null || imageLocator.equals(""))
        {
            byteInputStream = new ByteArrayInputStream(request.getImage());
            byteInputStream.skip(dataStartIndex);
        }

        /*
         * Encode image data by Base 64 method:
         */
        byte[] encodedBytes;
        chunk = null;
        // Each pass reads one raw chunk of up to 20385 bytes, encodes it and posts it, then
        // advances dataStartIndex by the raw length.
        while(dataStartIndex < dataLength)
        {
            // Stopping here returns normally without setting succeeded, so sendWithRetry() counts
            // no failure.
            if(!running)
            {
                return;
            }

            // Amount of data left before this chunk is read:
            int remaining = dataLength - dataStartIndex;
            if(dataLength - dataStartIndex > 20385)
            {
                try
                {
                    if(imageLocator == null || imageLocator.equals(""))
                    {
                        chunk = new byte[20385];
                        byteInputStream.read(chunk, 0, 20385);
                    }
                    else if((chunk = host.getData(imageLocator, dataStartIndex,
                            20385)) == null)
                    {
                        throw new IOException("image data not read");
                    }

                    // remainder holds the raw length just read; it is added to dataStartIndex
                    // before the send.
                    remainder = 20385;
                    // Full chunks are encoded with the last flag false; only the final chunk
                    // passes true.
                    encodedBytes = org.kobjects.base64.Base64.encode(chunk, 0, chunk.length, null, false).getBytes();

                }
                catch(Exception e)
                {
                    log.error("sendHTTP(), Exception when encoding (Base 64) data: " + e.getMessage());
                    // A failed read or encoding fails this attempt; the next one resumes from the
                    // server's offset.
                    throw e;
                }
                catch(OutOfMemoryError e)
                {
                    log.error("sendHTTP(), OutOfMemoryError when encoding (Base 64) data: " + e.getMessage());
                    // dataStartIndex has not moved, so the same chunk is read again on the next
                    // pass.
                    continue;
                }
            }
            else
            {
                try
                {
                    if(imageLocator == null || imageLocator.equals(""))
                    {
                        // The final chunk is sized to exactly the bytes left, which is at most
                        // 20385.
                        chunk = new byte[dataLength - dataStartIndex];
                        byteInputStream.read(chunk, 0, dataLength - dataStartIndex);
                    }
                    else if((chunk = host.getData(imageLocator, dataStartIndex, dataLength - dataStartIndex)) == null)
                    {
                        throw new IOException("image data not read");
                    }

                    remainder = dataLength - dataStartIndex;
                    encodedBytes = org.kobjects.base64.Base64.encode(chunk, 0, chunk.length, null, true).getBytes();
                }
                catch(Exception e)
                {
                    log.error("sendHTTP(), Exception when encoding (Base 64) data: " + e.getMessage());
                    throw e;
                }
                catch(OutOfMemoryError e)
                {
                    log.error("sendHTTP(), OutOfMemoryError when encoding (Base 64) data: " + e.getMessage());
                    continue;
                }

            }

            try
            {
                // Advanced before sending, so after a failed send the next attempt relies on the
                // server offset, not this counter.
                dataStartIndex += remainder;
                // Only the first chunk after a resume has a nonzero skip, since it is reset to 0
                // after that send; the length is clamped when the skip exceeds the encoded chunk.
                int encodedLength = encodedBytes.length - encodeDataStartIndex;
                if(encodedLength < 0)
                {
                    encodedLength = 0;
                }
                sendViaHttpConnection(encodedBytes, encodeDataStartIndex, encodedLength, 10000000);
                
                // Compute total sent amount of data on this connection session:
                totalSent = totalSent + encodedLength;
                encodeDataStartIndex = 0;
            }
            catch(InterruptedIOException e)
            {
                log.error("sendHTTP(), InterruptedIOException: " + e);
                throw e;
            }
            catch(IOException e)
            {
                log.error("sendHTTP(), InterruptedIOException: " + e);
                throw e;
            }
            catch(OutOfMemoryError e)
            {
                log.error("sendHTTP(), OutOfMemoryError when sending the data, begin a new connection attempt: " + e.getMessage());
                throw e;
            }

        // Display progress in percents:
            int displayValue = 99;
            if(remaining > 20385)
            {
                numChunksToSkip++;
                // Example: dataLength 50000 reports 20385 * 100 / 50000 = 40 after the first
                // chunk, 81 after the second, and 99 after the third. The product is an int, so it
                // stays in range only while numChunksToSkip * 2038500 is below 2^31.
                displayValue = (numChunksToSkip * 20385 * 100) / dataLength;
            }
            try
            {
                // Notification failures are only logged and do not stop the upload.
                host.enable();
                
                if(request instanceof Postcard)
                {
                    host.notifyListeners("postcard_progress", new Integer(displayValue));
                }
                else if(request instanceof PhotoAlbumRequest)
                {
                    // Photo-album progress carries the locator and the percentage as text in a
                    // two-element array.
                    host.notifyListeners("photoalbum_progress", new String[] {imageLocator, displayValue + ""});
                }
                log.debug("sendHTTP(), NOTIFY PROGRESS!");
            }
            catch(Exception e)
            {
                log.error("Thread.run(), Exception: " + e);
            }
            
        }

        /*
         * Post content is to be sent. If offset was greater than data length, skip data:
         */
        if(offset > totalSent)
        {
            i = offset - totalSent;
        }
        else
        {
            i = 0;
        }
        log.debug("sendHTTP(), last dataStartIndex=" + i);

        /*
         * Send the rest of data at once:
         */
        try
        {
            int restLength = postXml.length - i;
            log.debug("sendHTTP(), complete X-Header-Length=" + restLength);
            // Only this final POST carries the full document length: the trailing XML sent now
            // plus everything counted in totalSent.
            response = sendViaHttpConnection(postXml, i, restLength, restLength + totalSent);
        }
        catch(InterruptedIOException e)
        {
            log.error("sendHTTP(), InterruptedIOException:" + e);
            throw e;
        }
        catch(IOException e)
        {
            log.error("sendHTTP(), InterruptedIOException:" + e);
            throw e;
        }

        /*
         * Parse response code:
         */
        log.debug("sendHTTP(), FINAL RESPONSE: " + response);
        // Any response containing "Success" ends the upload; anything else is retried as a
        // response failure.
        if(response.indexOf("Success") != -1)
        {
            succeeded = true;
            running = false;
        }
        else
        {
            throw new ResponseException();
        }
    }

    /**
     * Opens <i>HttpConnection</i> and writes data into URL.
     * 
     * @param data
     *            Data to be sent.
     * @param start
     *            start index
     * @param length
     *            Length of portion to be sent.
     * @param xheaderLength
     *            Length measured from document beginning to this point, ie. including pre content, data, and post
     *            content. If the whole length is not known, "10000000" is passed.
     * @return Response message as string.
     */
    private String sendViaHttpConnection(byte[] data, int start, int length, int xheaderLength) throws Exception
    {
        String responseString = "";
        String storedMSISDN = host.getMsisdn();
        
        long t1 = System.currentTimeMillis();
        try
        {
            long t4 = System.currentTimeMillis();
            log.debug("sendViaHTTPConnection(" + data.length + " bytes, from " + start + " for " + length + " bytes," + xheaderLength + ") start@" + t1);
            // bytesSent becomes the index just past the last byte written from data, including
            // start, and is used only in the logs.
            bytesSent = 0;
            int i = start;
            // Each pass opens a new connection and posts at most 28086 bytes. Example: start 0 and
            // length 60000 post 28086, 28086 and 3828 bytes, and only the third POST reads a
            // response. A length of 0 makes a single POST with Content-Length 0, which is how the
            // offset query works.
            while(i <= (start + length))
            {
                //
                // Send part of a total length:
                //
                log.debug("url=" + PixotaMIDlet.uploadUrl);
                // The true argument asks Connector.open for timeout exceptions, which surface as
                // InterruptedIOException.
                httpConnection = (HttpConnection) Connector.open(PixotaMIDlet.uploadUrl, Connector.READ_WRITE, true);
                log.debug("sendViaHTTPConnection() _httpConnection(" + httpConnection + ") open connection @"
                        + (System.currentTimeMillis() - t1) + "mS");

                httpConnection.setRequestMethod(HttpConnection.POST);
                // Every POST of one document carries the same ID, which lets the server join the
                // pieces and report an offset.
                httpConnection.setRequestProperty("X-Document-id", documentId);
                httpConnection.setRequestProperty("X-Document-length", xheaderLength + "");
                log.debug("storedMSISDN=" + storedMSISDN);
                // The MSISDN header is sent only when one is stored and non-empty.
                if(storedMSISDN != null && !storedMSISDN.equals(""))
                {
                    httpConnection.setRequestProperty("X-bratatra-msisdn", storedMSISDN);
                }
                httpConnection.setRequestProperty("X-bratatra-client", PixotaMIDlet.source);
                httpConnection.setRequestProperty("Content-Type", "text/xml");
                httpConnection.setRequestProperty("User-Agent", "Java Client: Profile/MIDP-2.0 Configuration/CLDC-1.1");
                httpConnection.setRequestProperty("locale", "US");
                // The bytes still to send from index i.
                int rest = start + length - i;

                log.debug("sendViaHTTPConnection(), rest=" + rest);
                boolean isLastMessageWithinChunk = false;
                if(rest <= 28086)
                {
                    httpConnection.setRequestProperty("Content-Length", String.valueOf(rest));
                    isLastMessageWithinChunk = true;
                }
                else
                // bytes remaining exceed chunk size -> send full chunk
                {
                    httpConnection.setRequestProperty("Content-Length",
                        String.valueOf(28086));
                }

                // send whole chunk at once & receive remaining data as response:
                outputStream = ((OutputConnection) httpConnection).openOutputStream();
                // Checked after the output stream is open, so a stop request between POSTs returns
                // null, and the finally block still clears the queue's timestamp.
                if(!running)
                {
                    log.debug("!isRunning .. closeConnection @" + (System.currentTimeMillis() - t4) + "mS");
                    closeConnection();
                    return null;
                }
                if(!isLastMessageWithinChunk)
                {
                    // Intermediate POSTs are closed without reading any response; each refreshes
                    // the queue's timestamp so the queue sees progress.
                    outputStream.write(data, i, 28086);
                    bytesSent = i + 28086;
                    queue.setCurrentTimestamp(System.currentTimeMillis());
                    closeConnection();
                    i += 28086;
                }
                else
                {
                    outputStream.write(data, i, rest);
                    bytesSent = i + rest;
                    
                    // Opening the input stream completes the request; the status code is checked
                    // before the body is read.
                    inputStream = ((InputConnection) httpConnection).openInputStream();
                    log.debug("sendViaHTTPConnection(), _inputStream.available()=" + inputStream.available());
                    log.debug("sendViaHTTPConnection(), actually " + bytesSent + " bytes sent @"
                            + (System.currentTimeMillis() - t4) + "mS from _outputStream open");
                    long t2 = System.currentTimeMillis();
                    int code = httpConnection.getResponseCode(); 
                    
                    log.debug("sendViaHTTPConnection(), HTTP response code=" + code + ", read @"
                            + (System.currentTimeMillis() - t2) + "mS from writing end");
                    if(code != 200)
                    {
                        // A non-200 status becomes an IOException, which clears connectionOk below
                        // and fails this attempt.
                        throw new IOException("Bad HTTP response code=" + code); 
                    }

                    /*
                     * ..., read other parsed header fields: 
                     */
                    t2 = System.currentTimeMillis();
                    final String originator = httpConnection.getHeaderField("X-originator");
                    log.debug("sendViaHTTPConnection(), parsed MSISDN=" + originator);
                    if(originator != null && !originator.equals(""))
                    {
                        // A different originator reported by the server is stored as the new
                        // registration.
                        if(!originator.equals(storedMSISDN))
                        {
                            host.storeRegistration(originator, true, true);
                        }   
                    }
                   
                    /*
                     * ..., and read response string: 
                     */
                    StringBuffer buffer = new StringBuffer();
                    int ch;
                    // Each byte is appended as one char, so multi-byte characters are not decoded;
                    // the body is read to end of stream.
                    while ((ch = inputStream.read()) != -1) {
						buffer.append((char) ch);
					}
                    responseString = buffer.toString();
                    log
                            .debug("sendViaHTTPConnection(), response string\n" + responseString);
                    return responseString;

                }
            }
            return responseString;
        }
        catch(InterruptedIOException e)
        {
            // This catch comes before the IOException one, so an interruption leaves connectionOk
            // unchanged.
            log.error("sendViaHTTPConnection(), @" + System.currentTimeMillis() + ", " + Thread.currentThread()
                    + ", InterruptedIOException: " + e);
            throw e;
        }
        catch(IOException e)
        {
            log.error("sendViaHTTPConnection(), @" + System.currentTimeMillis() + ", " + Thread.currentThread()
                    + ", IOException: " + e);
            connectionOk = false;
            throw e;
        }
        finally
        {
            log.debug("finally called after " + bytesSent + " bytes sent in " + (System.currentTimeMillis() - t1)
                    + "mS from outputstream open");
            // closeConnection() is called on every exit, and the timestamp reset to -1 keeps the
            // queue's stall check off until the next full chunk.
            closeConnection();
            queue.setCurrentTimestamp( -1);
        }
    }

    public final void setDocumentId(String dId)
    {
        documentId = dId;
    }
    public final void setImageLocator(String il)
    {
        imageLocator = il;
    }
    public final String getDocumentId()
    {
        return documentId;
    }
    public final PostcardContent getRequest()
    {
        return request;
    }
    public final void setRequest(PostcardContent r)
    {
        request = r;
    }
    protected final void setQueue(ConnectionQueue q)
    {
        queue = q;
    }
    public final void setRunning(boolean r)
    {
        running = r;
    }
    public final String getImageLocator()
    {
        return imageLocator;
    }

    public final boolean isSucceeded()
    {
        return succeeded;
    }
  
    public final boolean isRunning()
    {
        return running;
    }
    public final boolean isConnectionOk()
    {
        return connectionOk;
    }

    /**
     * May be called from the queue thread while this thread is blocked on a stream. If any close
     * throws, the exception is logged and the fields keep their references.
     */
    public final void closeConnection()
    {
        try
        {
            if(outputStream != null)
            {
                outputStream.close();
            }
            if(inputStream != null)
            {
                inputStream.close();
            }
            if(httpConnection != null)
            {//close the connection
                httpConnection.close();
            }
            outputStream = null;
            inputStream = null;
            httpConnection = null;
            log.debug("closeConnection(), connections closed.");
        }
        catch(Exception e)
        {
            log.error("closeConnection(), Exception: " + e);
            e.printStackTrace();
        }
    }
    
    /**
     * Starts listening for registration replies on the local port (once) and sends a registration SMS containing
     * the stored MSISDN to phonenumber <i>msisdn</i>.
     * 
     * @param msisdn
     *            The MSISDN that registration SMS is initiated with.
     */
    public final void sendRegistrationSms(String msisdn)
    {
        /* 1. start listening to local port: */
        try
        {
            if(smsReceiver == null)
            {
                // The listener connection on the local registration port is opened before the SMS
                // is sent in step 2.
                final MessageConnection connection = openMessageConnection("sms://" + PixotaMIDlet.localRegPort);
                smsReceiver = new Runnable()
                {
                    // Field initializers run in textual order before the initializer block, so
                    // messageConnection is set before the block starts the thread.
                    Thread thread = new Thread(this);
                    boolean stopped;
                    MessageConnection messageConnection = connection;
                    // Always false here, so run() always takes the receive loop.
                    boolean singleReceive = false;
                    
                    {
                        thread.start();
                    }
                    
                    private void stop()
                    {
                        // stopped is set before closing, so the loop ends once the pending receive
                        // returns.
                        stopped = true;
                        try
                        {
                            messageConnection.close();
                        }
                        catch(IOException e)
                        {
                            log.error("stop(), IOException: " + e);
                        }
                    }
                    
                    public void run()
                    {
                        if(singleReceive) // Receive once: status query at start-up.
                        {
                            receiveOnce();
                        }
                        else // Receive always, until stopped.
                        {
                            receiveLoop();
                        }
                    }
                    
                    private void receiveLoop()
                    {
                        while(!stopped)
                        {
                            receiveOnce();
                        }
                    }

                    private void receiveOnce()
                    {
                        Message message = null;
                        try
                        {
                            // Blocks until a message arrives on the local port.
                            message = messageConnection.receive();
                            log.debug("processMessage(), message received");
                        }
                        catch(SecurityException e)
                        {
                            // A permission refusal reports denied_sms but does not set stopped, so
                            // the loop tries to receive again.
                            log.error("processMessage(), SecurityException: " + e);
                            host.enable();
                            host.notifyListeners("denied_sms", null);
                            return;
                        }
                        catch(Exception e)
                        {
                            // After other errors message stays null, the instanceof test below
                            // fails and the pass ends without a notification.
                            log.error("processMessage(), Exception: " + e);
                        }

                        String payload = null;
                        if(message instanceof TextMessage)
                        {
                            TextMessage txt = (TextMessage) message;
                            payload = txt.getPayloadText();
                            host.enable();
                            log.debug("msg=" + message.getAddress());
                            // A reply from the billing registration number ends listening and
                            // reports provider registration; any other sender reports self
                            // registration with the payload text.
                            if(message.getAddress().equals("sms://+" + PixotaMIDlet.billingRegNumber))
                            {
                                stop();

                                host.notifyListeners("provider_registered", null);
                            }
                            else
                            {
                                host.notifyListeners("self_registered", payload);
                                // Check conditions of thread termination: 
                                if(PixotaMIDlet.billingRegNumber.equals("")) // When no other automatic registration
                                                                             // are used:
                                {
                                    stop();
                                }
                            }
                        }
                    }
                    
                };
            }

            /* 2. send an SMS: */
            MessageConnection connection = null;
            try
            {
                connection = openMessageConnection("sms://+" + msisdn);
                // The payload is the stored MSISDN, sent to the number the caller passed.
                sendTextMessage(connection, host.getMsisdn(), "sms://+" + msisdn);
                connection.close();
            }
            catch(final Exception e)
            {
                // sendTextMessage() handles its own send errors, so this catch sees only failures
                // to open or close the connection.
                log.error("sendAndReceiveRegistrationSMS(), Exception: " + e);
                host.enable();
                host.notifyListeners("denied_sms", null);
            }
        }
        catch(Exception e)
        {
            log.error("sendAndReceiveRegistrationSMS(), #2 Exception: " + e);
            host.enable();
            host.notifyListeners("denied_sms", null);
        }
    }
    /**
     * Opens a MessageConnection to the given address.
     * 
     * @param destinationAddress
     *            The address that connection is needed for.
     * @return MessageConnection for messages to be sent.
     * @throws Exception
     */
    private static MessageConnection openMessageConnection(String destinationAddress) throws Exception
    {
        return (MessageConnection) Connector.open(destinationAddress);
    }
    /**
     * Sends a text message.
     * 
     * @param connection
     *            MessageConnection communication object.
     * @param origText
     *            Payload text of the message.
     * @param destinationAddress
     *            Address of the recipient, or <i>null</i> to keep the connection's address.
     */
    private void sendTextMessage(MessageConnection connection, String origText, String destinationAddress)
    {
        try
        {
            TextMessage message = (TextMessage) (connection.newMessage(MessageConnection.TEXT_MESSAGE));
            if(destinationAddress != null)
            {
                message.setAddress(destinationAddress);
            }
            message.setPayloadText(origText);
            connection.send(message);
        }
        catch(SecurityException e)
        {
            // Failures are reported as denied_sms and not rethrown, so the caller goes on to close
            // the connection.
            log.error("sendTextMessage(), SecurityException: " + e);
            host.enable();
            host.notifyListeners("denied_sms", null);
            return;
        }
        catch(Exception e)
        {
            log.error("sendTextMessage(), Exception: " + e.getMessage());
            host.enable();
            host.notifyListeners("denied_sms", null);
        }
    }
}
