/*
 * Singleton enum that manages a single Bluetooth printer link. init checks the default adapter and
 * may ask the user to enable it. A saved address is then connected through ConnectThread, or
 * AcceptThread listens for an incoming link, and onConnected hands the socket to ConnectedThread.
 * Each state change made by setState is posted to the optional Handler as message 1. Text rendered
 * by TextRenderer collects in textBytes, and printBytes splits bytes into length-prefixed records
 * of up to lineWidth payload bytes before writing them. The chosen address persists in default
 * SharedPreferences under mBtpDevice.
 */
package app.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

public enum BluetoothPrinter {

    INSTANCE;

    /**
     * Service UUID shared by the server socket in AcceptThread and the paired-device filter in
     * DeviceListDialog.
     */
    static final UUID
            SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Member fields
    BluetoothAdapter bluetoothAdapter = null;

    Handler handler = null;
    private AcceptThread acceptThread;
    ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Connection state: 0 after stopConnections or reset, 1 set by startServer, 2 by connect, 3 by
     * onConnected, 4 by connectionFailed. writeBytes, printBuffered and addText act only at 3.
     */
    int state;
    private Context context;
    private SharedPreferences prefs;
    private String savedDevice = "";
    /**
     * Stays 0 until init finds the adapter enabled or the enable request succeeds, then becomes 1.
     * init returns early when it is non-zero, connectSavedDevice acts only at 1, and shutdown
     * stops connections only above 0.
     */
    private int printerStatus = 0;
    /**
     * Static so the dialog's click listeners and dispose can clear it; shutdown disposes the
     * dialog only while it is true.
     */
    static boolean devicePickerOpen = false;
    private DeviceListDialog deviceDialog = DeviceListDialog.INSTANCE;
    /**
     * Payload bytes per record in printBytes.
     */
    private int lineWidth = 48;
    private byte[] headerBuffer = new byte[4];
    byte[] commandBuffer = new byte[4];
    int readCount = 0;

    /**
     * Set by NewDeviceClickListener before it saves a picked address. While true, resumeConnection
     * does not disconnect and ensureServerStarted does not start the server.
     */
    boolean autoConnect = false;
    /**
     * True from init's enable request until the next ensureServerStarted, so resumeConnection and
     * ensureServerStarted leave connections alone in between.
     */
    private boolean enableRequested = false;
    ArrayBlockingQueue pendingQueue = new ArrayBlockingQueue(1);
    private TextPaint textPaint;
    /**
     * Boxed bytes appended by addTextAligned and drained by printBuffered.
     */
    private List textBytes = new ArrayList();

    // Constructor
    BluetoothPrinter() {
        resetState();
    }

    /**
     * Gives the payload length of a record whose total length is recordLength, high byte first.
     * For example, 52 gives 48, returned as {0x00, 0x30}; callers store it low byte first.
     */
    public static byte[] lengthBytes(int recordLength) {
        int payloadLength = recordLength - 4;
        return new byte[]{(byte) (payloadLength >>> 8), (byte) payloadLength};
    }

    /**
     * Posts message 1 with the new state as arg1, so the handler receives the values of successive
     * setState calls in order.
     */
    final synchronized void setState(int newState) {
        BtLog.info("conn state" + this.state + " -> " + newState);
        this.state = newState;
        Handler handler = this.handler;
        if (handler != null) {
            handler.obtainMessage(1, newState, -1).sendToTarget();
        }
    }

    /**
     * Cancels any outgoing attempt and open link and keeps an existing AcceptThread rather than
     * restarting it. Setting state 1 makes AcceptThread hand accepted sockets to onConnected.
     */
    final synchronized void startServer() {
        BtLog.trace();

        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        if (this.acceptThread == null) {
            this.acceptThread = new AcceptThread(this);
            this.acceptThread.start();
        }
        setState(1);
    }

    /**
     * Cancels and drops all three threads, then sets state 0; disconnect, connectionFailed and
     * shutdown all end up here.
     */
    final synchronized void stopConnections() {
        BtLog.trace();

        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        if (this.acceptThread != null) {
            this.acceptThread.cancel();
            this.acceptThread = null;
        }
        setState(0);
    }

    /**
     * Reads state and the thread under the lock but writes outside it, so a long write does not
     * hold the monitor. When state is not 3, the bytes are dropped with no notice.
     */
    private void writeBytes(byte[] bytes) {
        ConnectedThread connectedThread;
        synchronized (this) {
            if (this.state != 3) {
                return;
            }
            connectedThread = this.connectedThread;
        }
        connectedThread.write(bytes);
    }

    // Length up to the last non-zero byte after the header; bytes are checked down to index 4
    private static int trimmedLength(byte[] record) {
        int length;
        // Example: a 52-byte record whose last 8 payload bytes are zero returns 44, so 44 bytes
        // are sent with a payload length of 40.
        for (length = record.length - 1; length >= 4; length--) {
            if (record[length] != (byte) 0) {
                return length + 1;
            }
        }
        // If every payload byte is zero, the loop stops at 3. Only the header is kept, with a
        // length field of 0.
        return length + 1;
    }


    /**
     * Clears the links, handler, context, saved address, status and autoConnect so init can run
     * again after shutdown, and refills headerBuffer with its fixed four bytes. lineWidth,
     * textBytes and enableRequested keep their values.
     */
    private void resetState() {
        BtLog.info("initClassMembers");
        this.bluetoothAdapter = null;
        this.handler = null;
        this.acceptThread = null;
        this.connectThread = null;
        this.connectedThread = null;
        this.state = 0;
        this.context = null;
        this.prefs = null;
        this.savedDevice = "";
        this.printerStatus = 0;
        devicePickerOpen = false;
        this.autoConnect = false;
        this.headerBuffer[0] = (byte) 27;
        this.headerBuffer[1] = (byte) 49;
        this.headerBuffer[2] = (byte) 0;
        this.headerBuffer[3] = (byte) 0;
    }


    /**
     * Cancels a pending ConnectThread only while state is 2, and cancels any open link, then
     * starts a new ConnectThread and sets state 2. Any AcceptThread keeps running, so an incoming
     * link can still reach onConnected.
     */
    private synchronized void connect(BluetoothDevice bluetoothDevice) {
        if (this.state == 2 && this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        this.connectThread = new ConnectThread(this, bluetoothDevice);
        this.connectThread.start();
        setState(2);
    }

    /**
     * Cancels every other thread, including an AcceptThread that may be the caller, then starts
     * ConnectedThread on the socket. Message 4 with device_name is posted before setState(3), so
     * the handler gets the name before the state change.
     */
    final synchronized void onConnected(BluetoothSocket bluetoothSocket, BluetoothDevice bluetoothDevice) {
        BtLog.info("bluetooth connection established to : " + bluetoothDevice.getAddress());

        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }

        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        if (this.acceptThread != null) {
            this.acceptThread.cancel();
            this.acceptThread = null;
        }

        this.connectedThread = new ConnectedThread(this, bluetoothSocket);
        this.connectedThread.start();
        if (this.handler != null) {
            Message obtainMessage = this.handler.obtainMessage(4);
            Bundle bundle = new Bundle();
            bundle.putString("device_name", bluetoothDevice.getName());
            obtainMessage.setData(bundle);
            this.handler.sendMessage(obtainMessage);
        }
        setState(3);
    }


    /**
     * Posts message 5 with status_text; without a handler, set only by initWithHandler, the text
     * is dropped.
     */
    final void notifyStatus(String text) {
        if (this.handler != null) {
            Message obtainMessage = this.handler.obtainMessage(5);
            Bundle bundle = new Bundle();
            bundle.putString("status_text", text);
            obtainMessage.setData(bundle);
            this.handler.sendMessage(obtainMessage);
        }
    }

    // Sends a status text to the handler under the given message code
    final void sendStatusMessage(int what, String text) {
        if (this.handler != null) {
            Message obtainMessage = this.handler.obtainMessage(what);
            Bundle bundle = new Bundle();
            bundle.putString("status_text", text);
            obtainMessage.setData(bundle);
            this.handler.sendMessage(obtainMessage);
        }
    }


    /**
     * Case-insensitive prefix match on BTP or NDP using the default locale; for example "btp-880"
     * matches and null does not.
     */
    static boolean isPrinterName(String name) {
        return name != null && (name.toUpperCase(Locale.getDefault()).startsWith("BTP") || name.toUpperCase(Locale.getDefault()).startsWith("NDP"));
    }

    final void connectionFailed() {
        BtLog.info("Bluetooth connection failed");
        // State 4 is posted before stopConnections sets 0, so the handler sees both values in
        // turn.
        setState(4);
        stopConnections();
    }


    final public boolean init(Context context) throws BluetoothNotSupportedException {
        BtLog.trace();
        // A repeat call reports the current status and returns true without touching the adapter,
        // context or preferences. The null check on context comes after this check, so it applies
        // only to a first call.
        if (printerStatus != 0) {
            notifyStatus("Bluetooth Printer is already initialized - " + printerStatus);
            return true;
        }
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be Null");
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            throw new BluetoothNotSupportedException();
        }

        this.context = context;
        this.printerStatus = 0;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        savedDevice = prefs.getString("mBtpDevice", "");

        this.state = 0;
        deviceDialog.setContext(this.context);
        notifyStatus("Bluetooth Printer is initialized OK");
        if (!this.bluetoothAdapter.isEnabled()) {
            // The context must be an Activity here. The result arrives in onActivityResult with
            // request code 2, and printerStatus stays 0 until then.
            this.enableRequested = true;
            ((Activity) context).startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 2);
        } else {
            this.printerStatus = 1;
        }

        // This size-16 paint stays in the field; addText builds its own size-24 paint instead.
        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(16);
        return true;
    }

    /**
     * The handler is set before init so that init's status message reaches it.
     */
    final public boolean initWithHandler(Context context, Handler handler) throws BluetoothNotSupportedException {
        BtLog.trace();
        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be Null");
        }
        this.handler = handler;
        return init(context);
    }


    final public void release() {
        BtLog.trace();
        shutdown();
    }


    final public void resumeConnection() {
        BtLog.trace();
        // Skipped while a picked device is connecting or the enable request is pending; otherwise
        // all links are dropped.
        if (!this.autoConnect && !this.enableRequested) {
            disconnect();
        }
    }


    final public void onActivityResult(int requestCode, int resultCode, Activity activity) {
        BtLog.trace();
        // With Bluetooth on, reconnect to the saved address, or open the picker when none is
        // stored.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                this.printerStatus = 1;
                if (this.savedDevice.length() > 0) {
                    connectSavedDevice();
                    return;
                } else {
                    selectDevice(activity);
                    return;
                }
            }
            notifyStatus("Bluetooth not enabled");
        }
    }


    final public void ensureServerStarted() {
        BtLog.trace();
        BtLog.info("mPrinterStatus : " + this.printerStatus + "; state : " + getState());
        // Starts listening only after a successful init, in state 0, with no pick or enable
        // request under way. enableRequested is cleared after the check, so only the first call
        // after the request skips the server.
        if (!this.autoConnect && !this.enableRequested && this.printerStatus > 0 && getState() == 0) {
            startServer();
        }
        if (this.enableRequested) {
            this.enableRequested = false;
        }
    }


    final public void printBuffered() {
        if (getState() != 3) {
            notifyStatus("Not connected to any bluetooth printer");
        } else if (textBytes.size() <= 0) {
            notifyStatus("No text to print");
        } else {
            // Unboxes the collected bytes in insertion order, prints them and empties the buffer.
            byte[] data = new byte[textBytes.size()];
            int i = 0;
            for (Iterator it = this.textBytes.iterator(); it.hasNext(); i++) {
                data[i] = (Byte) it.next();
            }
            printBytes(data);
            textBytes.clear();
        }
    }


    /**
     * Each record is the bytes 27, 49, then a payload length stored low byte first, then the
     * payload with trailing zeros trimmed; the output ends with 27, 50. For 100 input bytes with
     * lineWidth 48 this gives two 52-byte records of length 48, an 8-byte record of length 4 and
     * the two closing bytes: 114 bytes when no payload ends in zero. Empty input sends only 27,
     * 50. It always returns true.
     */
    final public boolean printBytes(byte[] bytes) {
        byte[] record = new byte[(this.lineWidth + 4)];
        ArrayList<Byte> arrayList = new ArrayList<>();
        int i = 0;
        record[0] = (byte) 27;
        record[1] = (byte) 49;
        int fullRows = bytes.length / this.lineWidth;
        for (int row = 0; row < fullRows; row++) {
            // record is reused, but each copy overwrites all lineWidth payload bytes, so nothing
            // carries over between lines.
            System.arraycopy(bytes, row * this.lineWidth, record, 4, this.lineWidth);
            int trimmedLength = trimmedLength(record);
            byte[] lengthBytes = lengthBytes(trimmedLength);
            record[2] = lengthBytes[1];
            record[3] = lengthBytes[0];
            for (int j = 0; j < trimmedLength; j++) {
                arrayList.add(record[j]);
            }
        }
        int remainder = bytes.length % this.lineWidth;
        if (remainder != 0) {
            byte[] lastRecord = new byte[(remainder + 4)];
            lastRecord[0] = (byte) 27;
            lastRecord[1] = (byte) 49;
            System.arraycopy(bytes, fullRows * this.lineWidth, lastRecord, 4, remainder);
            int trimmedLength2 = trimmedLength(lastRecord);
            byte[] lengthBytes2 = lengthBytes(trimmedLength2);
            lastRecord[2] = lengthBytes2[1];
            lastRecord[3] = lengthBytes2[0];
            for (int j = 0; j < trimmedLength2; j++) {
                arrayList.add(lastRecord[j]);
            }
        }
        arrayList.add((byte) 27);
        arrayList.add((byte) 50);
        byte[] output = new byte[arrayList.size()];
        while (i < arrayList.size()) {
            output[i] = arrayList.get(i);
            i++;
        }
        writeBytes(output);
        return true;
    }


    /**
     * Stores the address and connects at once. connectSavedDevice does nothing unless
     * printerStatus is 1, so before Bluetooth is enabled the address is only saved.
     */
    final public void saveDevice(String address) {
        BtLog.trace();
        this.savedDevice = address;
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("mBtpDevice", this.savedDevice);
        edit.apply();
        connectSavedDevice();
    }


    /**
     * Forgets a saved address first, which also drops any link, so the picker starts from no
     * device.
     */
    final public void selectDevice(Activity activity) {
        BtLog.trace();
        if (this.savedDevice.length() > 0) {
            forgetDevice();
        }
        devicePickerOpen = true;
        this.deviceDialog.show(activity);
    }


    /**
     * Calls removeBond through reflection on each bonded device whose name passes isPrinterName.
     * Only when at least one bond was removed does it disconnect and forget the saved address. Any
     * exception, even one after some bonds were removed, is logged and yields false.
     */
    final public boolean clearPairings() {
        BtLog.trace();
        Method method;
        Set<BluetoothDevice> bondedDevices = this.bluetoothAdapter.getBondedDevices();
        try {
            method = Class.forName(BluetoothDevice.class.getCanonicalName()).getMethod("removeBond");
            boolean cleared = false;
            for (BluetoothDevice bluetoothDevice : bondedDevices) {
                String name = bluetoothDevice.getName();
                BtLog.info("Device Name : " + name);
                if (isPrinterName(name)) {
                    method.invoke(bluetoothDevice);
                    BtLog.info("Cleared Pairing");
                    cleared = true;
                }
            }
            if (cleared) {
                disconnect();
                forgetDevice();
                return true;
            }
        } catch (Exception e) {
            BtLog.error("Error pairing", e);
        }

        return false;
    }


    /**
     * Uses ALIGN_NORMAL with a fresh size-24 paint; empty text shows a toast, and a missing
     * connection gives a status message.
     */
    final public void addText(String text) {
        if (text == null || text.length() == 0) {
            Toast.makeText(this.context, "Not text to add", Toast.LENGTH_LONG).show();
        } else if (getState() != 3) {
            notifyStatus("Not connected to any bluetooth printer");
        } else {
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(24);
            addTextAligned(text, Layout.Alignment.ALIGN_NORMAL, textPaint);
        }
    }


    /**
     * Only buffers bytes from TextRenderer, and only in state 3; nothing is sent until
     * printBuffered.
     */
    final public void addTextAligned(String text, Layout.Alignment alignment, TextPaint textPaint) {
        if (text == null || text.length() == 0) {
            Toast.makeText(this.context, "Not text to add", Toast.LENGTH_LONG).show();
        } else if (getState() != 3) {
            notifyStatus("Not connected to any bluetooth printer");
        } else {
            for (byte b : TextRenderer.toPrinterBytes(TextRenderer.renderText(text, alignment, textPaint))) {
                this.textBytes.add(b);
            }
        }
    }

    /**
     * Clears the saved address both in memory and in preferences, then drops any link.
     */
    final public void forgetDevice() {
        BtLog.trace();
        this.savedDevice = "";
        SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("mBtpDevice", this.savedDevice);
        edit.apply();
        disconnect();
    }


    /**
     * Stops connections only if printerStatus is above 0, disposes an open picker, then resets
     * fields so init can run again.
     */
    final public void shutdown() {
        BtLog.trace();
        if (this.printerStatus > 0) {
            stopConnections();
        }
        if (devicePickerOpen) {
            this.deviceDialog.dispose();
        }
        resetState();
    }

    /**
     * Needs printerStatus 1 and a non-empty saved address; getRemoteDevice builds the device from
     * the stored address string.
     */
    final public void connectSavedDevice() {
        if (this.printerStatus != 1) {
            return;
        }
        if (this.savedDevice.length() > 0) {
            BtLog.info("Saved Bluetooth Device : " + this.savedDevice);
            connect(this.bluetoothAdapter.getRemoteDevice(this.savedDevice));
            return;
        }
        BtLog.info("No Saved Bluetooth Device");
    }


    final public void disconnect() {
        BtLog.trace();
        stopConnections();
    }


    final public synchronized int getState() {
        BtLog.trace();
        return this.state;
    }
}
