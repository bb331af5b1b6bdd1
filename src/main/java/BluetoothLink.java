/*
 * Finds or offers the game's Bluetooth serial service, then carries turn messages between two
 * phones. The constructor starts a general inquiry. When the inquiry completes, start launches run
 * on a worker thread. The worker searches each found device in order for SERVICE_UUID, then
 * connects as client to the first match or registers the service and waits as host. Listener
 * callbacks and the worker share the static device and service vectors and the volatile flags
 * active and serviceSearchDone, and they report progress by writing connectionState, playerStatus
 * and canvasState on the Seawar object. Once linked, run polls Seawar flags every 100 ms to swap
 * int-plus-UTF messages until gameOver is set or active is cleared.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.ServiceRegistrationException;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothLink implements Runnable {
    /**
     * Static, so it outlives one link until startInquiry clears it; the inquiry listener appends
     * devices and run reads them by position.
     */
    public static Vector foundDevices = new Vector();
    /**
     * Service records matching SERVICE_UUID from the device being searched. It is cleared before
     * each inquiry and each per-device search, and the client connects with element 0.
     */
    public static Vector services = new Vector();
    /**
     * Position in foundDevices that searchServices reads. run sets it before each search and
     * disconnect puts it back to -1.
     */
    public static int selectedIndex = -1;
    public static final UUID SERVICE_UUID = new UUID("86b4d249fb8844d6a756ec265dd1f6a3", false);

    public Seawar seawar;
    public DiscoveryAgent agent;
    public RemoteDevice remoteDevice;
    public RemoteDevice connectedDevice;
    public ServiceRecord serviceRecord;
    public ServiceRecord foundRecord;
    public StreamConnectionNotifier notifier;
    public StreamConnection connection;
    public DataInputStream in;
    public DataOutputStream out;
    /**
     * Worker running run, or null when there is none; start creates a worker only while this is
     * null. disconnect nulls it, and run checks that after setup to detect a failed setup.
     */
    public volatile Thread thread;
    /**
     * Cleared from PlayerCanvas on cancel. The listener callbacks and the service search wait
     * check it, so a cancelled link stops collecting results and stops waiting for a search.
     */
    public volatile boolean active;
    /**
     * Set by serviceSearchCompleted, or by searchServices when no search could start; run polls it
     * to know that one device's search is over.
     */
    public volatile boolean serviceSearchDone;
    public String connectionUrl;
    /**
     * True once a service search collected at least one record; run uses it to choose between the
     * client and host branches.
     */
    public boolean serviceFound;
    /**
     * True only when the inquiry found at least one device; without it run skips the per-device
     * search and goes straight to hosting.
     */
    public boolean hasDevices;
    /**
     * Last int code read from the peer; the client treats 3 as the end of the game.
     */
    public int remoteCode;

    /**
     * Resets the tracked Seawar state to 0 so the loading screen starts with an empty bar. The
     * worker thread is not started here but later, from the inquiry callback.
     */
    public BluetoothLink(Seawar seawar) {
        this.thread = null;
        this.serviceSearchDone = false;
        this.serviceFound = false;
        this.connectionUrl = null;
        this.hasDevices = false;
        this.active = true;
        this.seawar = seawar;
        this.setState(0, 0);
        this.setState(1, 0);
        this.setState(2, 0);
        this.setState(3, 0);
        this.startInquiry();
    }

    /**
     * Maps a slot number to a Seawar field: 0 is connectionState, 1 is playerStatus and 3 is
     * canvasState. It is synchronized because both the listener callbacks and the worker call it.
     */
    private synchronized void setState(final int index, final int value) {
        if (index == 0) {
            this.seawar.connectionState = value;
        }
        if (index == 1) {
            this.seawar.playerStatus = value;
        }
        if (index == 3) {
            this.seawar.canvasState = value;
        }
    }

    /**
     * Clears both vectors and starts a GIAC inquiry. The call returns at once, and results arrive
     * later through the listener, whose inquiryCompleted sets playerStatus to 1 and calls start.
     */
    private void startInquiry() {
        this.serviceFound = false;
        foundDevices.removeAllElements();
        services.removeAllElements();
        try {
            (this.agent = this.seawar.bluetoothSetup.localDevice.getDiscoveryAgent()).startInquiry(DiscoveryAgent.GIAC, new DiscoveryListener() {
                private final BluetoothLink link = BluetoothLink.this;

                // A device reported after a cancel is dropped.
                public final void deviceDiscovered(final RemoteDevice device, final DeviceClass deviceClass) {
                    if (this.link.active) {
                        BluetoothLink.foundDevices.addElement(device);
                    }
                }

                // Starts the worker whether or not any device turned up; hasDevices tells run
                // whether there is anything to search. For example, zero devices leave hasDevices
                // false, so run goes straight to hosting.
                public final void inquiryCompleted(final int discType) {
                    if (this.link.active) {
                        this.link.setState(1, 1);
                        if (BluetoothLink.foundDevices.size() <= 0) {
                            this.link.start();
                            return;
                        }
                        this.link.hasDevices = true;
                        this.link.start();
                    }
                }

                // Appends every record delivered; several deliveries may arrive for one search.
                public final void servicesDiscovered(final int transID, final ServiceRecord[] records) {
                    if (this.link.active) {
                        for (int i = 0; i < records.length; ++i) {
                            BluetoothLink.services.addElement(records[i]);
                        }
                    }
                }

                // While the link is active, every outcome marks the search done. serviceFound is
                // set only if some record was collected, whatever respCode says.
                public final void serviceSearchCompleted(final int transID, final int respCode) {
                    if (this.link.active) {
                        if (BluetoothLink.services.size() > 0) {
                            this.link.serviceFound = true;
                            this.link.serviceSearchDone = true;
                            return;
                        }
                        this.link.serviceSearchDone = true;
                    }
                }
            });
        }
        catch (BluetoothStateException ex) {
            // With no inquiry running, the link is torn down; start is never called on this path,
            // so no worker begins.
            this.disconnect();
        }
    }

    /**
     * Starts run on a new thread only if no worker is recorded and the link is still active, so a
     * second call while a worker exists does nothing.
     */
    public final void start() {
        if (this.thread == null && this.active) {
            (this.thread = new Thread(this)).start();
        }
    }

    /**
     * Searches the device at selectedIndex for SERVICE_UUID and also requests attribute 4353.
     * Records land in services, and completion sets serviceSearchDone for run's wait loop.
     */
    private void searchServices() {
        services.removeAllElements();
        // Throws if selectedIndex is out of range; run sets it to a loop index below
        // foundDevices.size() just before calling.
        this.remoteDevice = (RemoteDevice) foundDevices.elementAt(selectedIndex);
        try {
            this.agent.searchServices(new int[] { 4353 }, new UUID[] { BluetoothLink.SERVICE_UUID }, this.remoteDevice, new DiscoveryListener() {
                private final BluetoothLink link = BluetoothLink.this;

                public final void deviceDiscovered(final RemoteDevice device, final DeviceClass deviceClass) {
                    if (this.link.active) {
                        BluetoothLink.foundDevices.addElement(device);
                    }
                }

                public final void inquiryCompleted(final int discType) {
                    if (this.link.active) {
                        this.link.setState(1, 1);
                        if (BluetoothLink.foundDevices.size() <= 0) {
                            this.link.start();
                            return;
                        }
                        this.link.hasDevices = true;
                        this.link.start();
                    }
                }

                public final void servicesDiscovered(final int transID, final ServiceRecord[] records) {
                    if (this.link.active) {
                        for (int i = 0; i < records.length; ++i) {
                            BluetoothLink.services.addElement(records[i]);
                        }
                    }
                }

                public final void serviceSearchCompleted(final int transID, final int respCode) {
                    if (this.link.active) {
                        if (BluetoothLink.services.size() > 0) {
                            this.link.serviceFound = true;
                            this.link.serviceSearchDone = true;
                            return;
                        }
                        this.link.serviceSearchDone = true;
                    }
                }
            });
        }
        catch (BluetoothStateException ex) {
            // No search runs, so no listener will end the wait in run().
            this.serviceSearchDone = true;
        }
    }

    /**
     * Runs in three phases: search the found devices in order; connect as client to the first
     * record found, or register the service and wait as host; then run the turn loop. Each wait
     * polls a flag every 100 ms.
     */
    public final void run() {
        // Skipped when the inquiry found nothing; serviceFound then stays false and run hosts.
        if (this.hasDevices && this.active) {
            for (int j = 0; j < foundDevices.size(); ++j) {
                if (this.active) {
                    // Reset before each search so the wait below does not end on the previous
                    // device's result.
                    this.serviceSearchDone = false;
                    selectedIndex = j;
                    this.searchServices();
                    // Polls until the listener reports completion; clearing active also ends the
                    // wait.
                    do {
                        try {
                            Thread.sleep(100L);
                        }
                        catch (InterruptedException ex) {}
                    } while (!this.serviceSearchDone && this.active);
                    if (this.serviceFound) {
                        this.setState(1, 2);
                        // Pushes j past the end so the loop stops at the first device that offers
                        // the service. Example: with 3 devices and the service on the second, j
                        // becomes 4 at index 1, then 5 after the increment, and the loop ends.
                        j = foundDevices.size() + 1;
                    }
                }
            }
        }
        if (this.active) {
            // No device offered the service, so this phone becomes host: it registers the service
            // and blocks until a client connects.
            if (!this.serviceFound) {
                this.seawar.remoteConnected = false;
                this.seawar.hosting = true;
                try {
                    // canvasState 1 shows the waiting text, and playerStatus 2 fills the whole
                    // progress bar.
                    this.setState(3, 1);
                    this.setState(1, 2);
                    this.notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + BluetoothLink.SERVICE_UUID);
                    this.serviceRecord = this.seawar.bluetoothSetup.localDevice.getRecord(this.notifier);
                    // Builds a sequence holding one inner sequence with a single 1-byte unsigned
                    // value of 255, which is stored as attribute 8.
                    final DataElement dataElement = new DataElement(DataElement.DATSEQ);
                    final DataElement dataElement2 = new DataElement(DataElement.DATSEQ);
                    dataElement2.addElement(new DataElement(DataElement.U_INT_1, 255L));
                    dataElement.addElement(dataElement2);
                    // These record edits come before acceptAndOpen, which is when the record is
                    // published.
                    this.serviceRecord.setAttributeValue(8, dataElement);
                    this.serviceRecord.setDeviceServiceClasses(4194304);
                    // Blocks with no timeout until a client connects.
                    this.connection = this.notifier.acceptAndOpen();
                    this.connectedDevice = RemoteDevice.getRemoteDevice(this.connection);
                    this.in = this.connection.openDataInputStream();
                    this.out = this.connection.openDataOutputStream();
                    // Host side of the handshake: read the client's int and name, then answer with
                    // 1 and this player's name. The client reads that 1 into peerCount.
                    this.remoteCode = this.in.readInt();
                    this.seawar.opponentName = this.in.readUTF().toCharArray();
                    this.out.writeInt(1);
                    this.out.writeUTF(new String(this.seawar.playerName));
                    this.out.flush();
                    // The host reads first each turn, so opponentTurn is true here and false on the
                    // client.
                    this.seawar.opponentTurn = true;
                    this.seawar.playerTurn = false;
                    // connectionState 1 ends PlayerCanvas's loop, which then shows the battle
                    // screen.
                    this.setState(0, 1);
                    // Holds back a second message until remoteConnected is true; the client reads
                    // this 1 and "Hi" after its handshake and discards the text.
                    do {
                        try {
                            Thread.sleep(100L);
                        }
                        catch (InterruptedException ex) {}
                    } while (!this.seawar.remoteConnected);
                    this.out.writeInt(1);
                    this.out.writeUTF("Hi");
                    this.out.flush();
                }
                catch (ServiceRegistrationException ex) {
                    // Any setup failure tears the link down. That also nulls thread, so run
                    // returns before the turn loop.
                    this.disconnect();
                }
                catch (SecurityException ex) {
                    this.disconnect();
                }
                catch (BluetoothStateException ex) {
                    this.disconnect();
                }
                catch (IOException ex) {
                    this.disconnect();
                }
                catch (Exception ex) {
                    this.disconnect();
                }
            }
            else {
                try {
                    // Client branch: connects using the first record collected from the chosen
                    // device.
                    this.foundRecord = (ServiceRecord)services.elementAt(0);
                    // No authentication or encryption, without requiring the master role.
                    if ((this.connectionUrl = this.foundRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)) != null) {
                        // hosting is false while connecting and is set true again once the
                        // handshake succeeds.
                        this.seawar.hosting = false;
                        this.seawar.remoteConnected = true;
                        this.setState(3, 2);
                        this.setState(1, 2);
                        // Opening the record's URL gives a stream connection to the host's
                        // notifier.
                        this.connection = (StreamConnection)Connector.open(this.connectionUrl);
                        this.in = this.connection.openDataInputStream();
                        this.out = this.connection.openDataOutputStream();
                        // Client side of the handshake: send 1 and the name first, then block for
                        // the host's answer.
                        this.out.writeInt(1);
                        this.out.writeUTF(new String(this.seawar.playerName));
                        this.out.flush();
                        // Stamped before the blocking read. PlayerCanvas restarts the link as host
                        // if peerCount is still 0 more than 3000 ms later.
                        this.seawar.lastPingTime = System.currentTimeMillis();
                        this.seawar.peerCount = this.in.readInt();
                        // A positive count means the host answered. The client then takes the
                        // shooting side, the opposite of the host.
                        if (this.seawar.peerCount > 0) {
                            this.seawar.opponentName = this.in.readUTF().toCharArray();
                            this.seawar.playerTurn = true;
                            this.seawar.opponentTurn = false;
                            this.setState(0, 1);
                            // Reads the host's second message, the 1 and "Hi" sent once
                            // remoteConnected is true, and drops the text.
                            this.remoteCode = this.in.readInt();
                            this.in.readUTF().toCharArray();
                            this.seawar.hosting = true;
                            this.seawar.battleshipCanvas.redrawNeeded = true;
                        }
                        else {
                            this.disconnect();
                        }
                    }
                    else {
                        // The record gave no URL, so this phone hosts instead, using the same
                        // steps as the host branch above.
                        this.seawar.remoteConnected = false;
                        this.seawar.hosting = true;
                        try {
                            this.setState(3, 1);
                            this.setState(1, 2);
                            this.notifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + BluetoothLink.SERVICE_UUID);
                            this.serviceRecord = this.seawar.bluetoothSetup.localDevice.getRecord(this.notifier);
                            final DataElement dataElement = new DataElement(DataElement.DATSEQ);
                            final DataElement dataElement2 = new DataElement(DataElement.DATSEQ);
                            dataElement2.addElement(new DataElement(DataElement.U_INT_1, 255L));
                            dataElement.addElement(dataElement2);
                            this.serviceRecord.setAttributeValue(8, dataElement);
                            this.serviceRecord.setDeviceServiceClasses(4194304);
                            this.connection = this.notifier.acceptAndOpen();
                            this.connectedDevice = RemoteDevice.getRemoteDevice(this.connection);
                            this.in = this.connection.openDataInputStream();
                            this.out = this.connection.openDataOutputStream();
                            this.remoteCode = this.in.readInt();
                            this.seawar.opponentName = this.in.readUTF().toCharArray();
                            this.out.writeInt(1);
                            this.out.writeUTF(new String(this.seawar.playerName));
                            this.out.flush();
                            this.seawar.opponentTurn = true;
                            this.seawar.playerTurn = false;
                            this.setState(0, 1);
                            do {
                                try {
                                    Thread.sleep(100L);
                                }
                                catch (InterruptedException ex) {}
                            } while (!this.seawar.remoteConnected);
                            this.out.writeInt(1);
                            this.out.writeUTF("Hi");
                            this.out.flush();
                        }
                        catch (ServiceRegistrationException ex) {
                            this.disconnect();
                        }
                        catch (SecurityException ex) {
                            this.disconnect();
                        }
                        catch (BluetoothStateException ex) {
                            this.disconnect();
                        }
                        catch (IOException ex) {
                            this.disconnect();
                        }
                        catch (Exception ex) {
                            this.disconnect();
                        }
                    }
                }
                catch (BluetoothStateException ex) {
                    this.disconnect();
                }
                catch (IOException ex) {
                    this.disconnect();
                }
            }
        }
        // A failed setup has called disconnect, which clears thread; the turn loop needs streams.
        if (this.thread != Thread.currentThread()) {
            return;
        }
        try {
            // Turn loop. The host reads a message, waits for the game to clear replyPending, then
            // answers. The client sends the message once shotFired is set, then reads the
            // answer.
            while (!this.seawar.gameOver && this.active) {
                // This loop never changes opponentTurn or playerTurn, so each phone stays in one
                // branch for the whole game.
                if (this.seawar.opponentTurn) {
                    this.remoteCode = this.in.readInt();
                    this.seawar.message = this.in.readUTF();
                    this.seawar.messageAvailable = true;
                    // The reply written below is whatever message holds once replyPending is
                    // cleared.
                    this.seawar.replyPending = true;
                    do {
                        try {
                            Thread.sleep(100L);
                        }
                        catch (InterruptedException ex) {}
                    } while (this.seawar.replyPending);
                    // gameOver is read after the wait, so a reply that ends the game is sent with
                    // code 3.
                    if (this.seawar.gameOver) {
                        this.out.writeInt(3);
                    }
                    else {
                        this.out.writeInt(1);
                    }
                    this.out.writeUTF(this.seawar.message);
                    this.out.flush();
                }
                else if (this.seawar.playerTurn) {
                    // Cleared before waiting so a shot from an earlier turn cannot release the
                    // wait.
                    this.seawar.shotFired = false;
                    do {
                        try {
                            Thread.sleep(100L);
                        }
                        catch (InterruptedException ex) {}
                    } while (!this.seawar.shotFired);
                    this.out.writeInt(1);
                    this.out.writeUTF(this.seawar.message);
                    this.out.flush();
                    // On code 3 the client does not read the text that follows; it sets gameResult
                    // to 0 and gameOver, which ends the loop.
                    this.remoteCode = this.in.readInt();
                    if (this.remoteCode == 3) {
                        this.seawar.battleshipCanvas.gameResult = 0;
                        this.seawar.gameOver = true;
                    }
                    else {
                        this.seawar.message = this.in.readUTF();
                        // replyReceived is cleared before messageReady is raised, so the wait
                        // below ends only on the acknowledgement for this reply.
                        this.seawar.replyReceived = false;
                        this.seawar.messageReady = true;
                        do {
                            try {
                                Thread.sleep(100L);
                            }
                            catch (InterruptedException ex) {}
                        } while (!this.seawar.replyReceived);
                    }
                }
                // Pause between turns keeps the loop from spinning.
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException ex) {}
            }
        }
        catch (BluetoothStateException ex) {}
        catch (IOException ex) {}
        // Read or write failures end the loop silently. disconnect runs here only while active,
        // because a cancel has already disconnected.
        if (this.active) {
            this.disconnect();
        }
    }

    /**
     * Closes the streams, connection and notifier, clears the link's references, then nulls thread
     * so start can launch a new worker. When gameOver is set, it pauses 2500 ms before closing and
     * 1000 ms after, then returns to the menu. A failing notifier close, or a failing stream close
     * at game end, quits the MIDlet instead.
     */
    public final void disconnect() {
        if (this.seawar.gameOver) {
            try {
                Thread.sleep(2500L);
            }
            catch (InterruptedException ex) {}
        }
        try {
            if (this.in != null) {
                this.in.close();
            }
            if (this.out != null) {
                this.out.close();
            }
            if (this.connection != null) {
                this.connection.close();
            }
            // Reached only when the closes above succeed.
            this.out = null;
            this.in = null;
            this.connection = null;
            this.serviceRecord = null;
            this.connectedDevice = null;
            this.agent = null;
            this.remoteDevice = null;
            this.connectedDevice = null;
            selectedIndex = -1;
            if (this.notifier != null) {
                try {
                    this.notifier.close();
                    this.notifier = null;
                }
                catch (Throwable t) {
                    this.seawar.quit();
                    return;
                }
            }
        }
        catch (IOException ex) {
            if (this.seawar.gameOver) {
                this.seawar.quit();
                return;
            }
        }
        if (this.seawar.gameOver) {
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException ex) {}
        }
        // Lets start create a new worker, which the PlayerCanvas timeout relies on.
        this.thread = null;
        Runtime.getRuntime().gc();
        // Only a finished game moves to the menu; a cancel or setup failure leaves the display as
        // it is.
        if (this.seawar.gameOver) {
            this.seawar.resetToMenu();
            this.seawar.showMenuCanvas();
        }
    }
}
