package com.bratatra.pixota.model;

import com.bratatra.pixota.util.LogConfig;
import com.bratatra.pixota.util.Logger;

import java.util.Vector;

/**
 * Class implementing thread that controls image transmission connections into the upload service.
 */
public final class ConnectionQueue implements Runnable
{
    private volatile Vector connections;
    private volatile boolean accepting = true;
    private volatile boolean halted = false;
    private ModelFacade host;
    private Thread thread;
    private UploadConnection current;
    private volatile long previousTimestamp = -1;
    private volatile long currentTimestamp = -1;
    private Logger log;

    public ConnectionQueue(ModelFacade host)
    {
        this.host = host;
        connections = new Vector(5);

        log = Logger.getLogger("ConnectionQueue");
        log.setConfig(LogConfig.DEBUG);
        
        new Thread(this).start();
    }

    /**
     * Automatically started thread. Starts and stops sending threads and takes care of removing finished one from the
     * queue.
     */
    public final void run()
    {
        try
        {
            while(accepting)
            {
                int size;
                // A halted queue keeps its connections but does not start them until resume() is
                // called.
                if((size = connections.size()) > 0 && !halted) //
                {
                    int state = 0;
                    
                    current = (UploadConnection) connections.elementAt(0);
                    PostcardContent tmpRequest = null;
                    if(!current.isRunning() && current.isSucceeded()) // Finished uploading:
                    {
                        log.debug("run(), currentCon finished, remove from the queue!");
                        tmpRequest = current.getRequest();                  
                        host.enable();
                        
                        // Photo sending has been finished -> indicate end of uploading:  
                        if(tmpRequest instanceof Postcard)
                        {
                            host.notifyListeners("postcard_progress", new Integer(100));
                        }
                        else if(tmpRequest instanceof PhotoAlbumRequest)
                        {
                            state = 23;
                            String fn = tmpRequest.getExtra();
                            host.updateImageStatus(fn, state);
                            host.enable();
                            host.notifyListeners(tmpRequest.getExtra(), new Integer(state));                        
                        }
                        connections.removeElementAt(0);
                        // Clearing the thread makes the next loop start a new thread for the next
                        // queued connection.
                        thread = null; // signal that thread not has been started for new connection
                        
                        try
                        {
                            host.serverUpdate();
                            // continue re-checks the queue right away, without waiting, so the
                            // next upload starts at once.
                            continue;
                        }
                        catch(Exception e)
                        {
                            log.error("run(), Exception while update: " + e);
                            continue;
                        }
                    }
                    // Run the connection:
                    else  
                    {
                        if(thread == null) // New connection:
                        {
                            log.debug("run(), schedule a connection thread.");
                            thread = new Thread(current);
                            current.setQueue(this);
                            thread.start();
                        }
                        //
                        // Transmission to server may have stopped: handle it and
                        // any other reason that can produce no progress - problem:
                        //  
                        else if(thread != null)
                        {
                            // The timestamp is checked once per wake-up, about every minute. If it
                            // has not changed since the last check and is not -1, no write has
                            // finished for about a minute.
                            if(previousTimestamp == currentTimestamp && currentTimestamp != -1)
                            {
                                log.debug("run(), _currentTimestamp="+currentTimestamp);
                                log.debug("run(), KILL the THREAD! Current millis=" + System.currentTimeMillis());

                                // Manual timeout:
                                current.closeConnection();
                                setCurrentTimestamp( -1);
                                // When the connection already failed with an IOException, its own
                                // retry logic runs and the thread is not interrupted.
                                if(current.isConnectionOk())
                                {
                                    log.debug("run(), thread has to be interrupted. _currentConnection"
                                            + current);
                                    if(thread.isAlive())
                                    {
                                        current.setRunning(false);
                                        thread.interrupt();
                                        // join waits for the thread to end before the next one is
                                        // started, so two threads never upload the same connection
                                        // at once.
                                        thread.join();
                                    }
                                    thread = null;
                                    continue;
                                }
                            }                 
                        }
                        previousTimestamp = currentTimestamp;
                    }
                }
                // Sleep:
                synchronized(this)
                {
                    try
                    {
                        if(halted)
                        {
                            wait();
                        }
                        else
                            {
                                // The timed wait sets how often stalls are detected, and
                                // addConnection and resume wake the thread sooner.
                                wait(60000); // Default value: wait for 1 minute.
                            }
                    }
                    catch(InterruptedException e)
                    {
                    }
                }
            }
        }
        catch(Exception e1)
        {
            log.debug("run(), General Exception: " + e1);
        }
    }

    /**
     * Adds a new <i>UploadConnection</i> object into the queue and wakes up the queue thread.
     * 
     * @param con
     *            <i>UploadConnection</i> to be added.
     */
    public final void addConnection(UploadConnection con)
    {        
        connections.addElement(con);
        log.debug("enqueueConnection(), added connection to queue.");
        
        synchronized(this)
        {
            // notify runs under the monitor as Java requires; it wakes the thread from the timed
            // or the indefinite halted wait.
            notify();
        }
    }

    /**
     * Set HALTED to value <i>false</i>.
     */
    public final void resume()
    {
        halted = false;
        synchronized(this) // Notify thread for resuming:
        {
            notify();
        }
    }

    /**
     * Returns number of currently queued connections in the queue.
     * 
     * @return Number of currently queued connections.
     */
    public final int getConnectionCount()
    {
        return connections.size();
    }

    /**
     * Sets connections vector from external source.
     * 
     * @param v
     *            Connections to be set into an existing queue.
     */
    public final void setConnections(Vector v)
    {
        connections = v;
    }

    /**
     * Returns saved connection from the queue.
     * 
     * @param index
     *            Index of desired connection.
     * @return <i>UploadConnection</i> at the specified index.
     */
    public final UploadConnection getConnection(int index)
    {
        return (UploadConnection) connections.elementAt(index);
    }

    /**
     * Checks if there is a connection in the queue that is responsible for transmitting data from userdefined location.
     * 
     * @param imageLocatorToCheck
     *            User defined location string, from which image data has been read from.
     * @return <i>true</i> if there is connection and <i>false</i> if there isn't.
     */
    public final boolean hasConnectionFor(String imageLocatorToCheck)
    {
        int size = connections.size();
        for(int i = 0; i < size; i++)
        {
            if(imageLocatorToCheck.equals(((UploadConnection) connections.elementAt(i))
                    .getImageLocator()))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Sets the current timestamp from data writing point of view.
     * 
     * @param ts
     *            Other than <i>-1</i>: timestamp of last succesful data write action, <i>-1</i>: no data is being
     *            written into socket.
     */
    public final void setCurrentTimestamp(long ts)
    {
        currentTimestamp = ts;
    }
    
    /**
     * Stops connecion queue: stops also current connection.
     */
    public final void stop()
    {
        try
        {
            accepting = false;
            if(current != null)
            {             
                current.setRunning(false);
                current.closeConnection();
                if(current.isConnectionOk())
                {
                    if(thread != null)
                    {
                        thread.interrupt();
                    }
                }
            }
            synchronized(this)
            {
                notify();
            }
        }
        catch(Exception e)
        {
            log.debug("stop(), Exception: " + e);
        }
    }
    
    /**
     * Stops connections in the queue: does not interfere current sending.
     */
    protected final void haltQueue()
    {
        log.debug("run(), halt connection queue.");
        halted = true;
        // Once the thread is cleared, resume() starts a new thread for the same head connection
        // instead of reusing the old one.
        thread = null;
    }
    
    /**
     * Cancel all uploads: current connection and the rest.
     */
    public final void cancelConnection()
    {
        try
        {
            // This throws NullPointerException when nothing has run yet; the catch logs it, and
            // finally still empties the queue.
            current.setRunning(false);
            current.closeConnection();
            if(thread.isAlive())
            {
                thread.interrupt();
                thread.join();
            }
        }
        catch(Exception e)
        {
            log.debug("cancelConnection(), Exception: " + e);
        }
        finally
        {
            connections.removeAllElements();
            thread = null;
            setCurrentTimestamp( -1);
        }
    }
}
