package app.printer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * This thread runs while attempting to make an outgoing connection
 * with a device. It runs straight through; the connection either
 * succeeds or fails.
 */
final class ConnectThread extends Thread {
    private final BluetoothSocket socket;
    private final BluetoothDevice device;
    private BluetoothPrinter service;

    public ConnectThread(BluetoothPrinter service, BluetoothDevice device) {
        this.service = service;
        this.device = device;
        BluetoothSocket tmp = null;

        // Get a BluetoothSocket for a connection with the given BluetoothDevice
        try {
            // This opens an insecure RFCOMM socket to the SPP UUID. If creation throws, socket is
            // left null and run() takes the failure path.
            tmp = device.createInsecureRfcommSocketToServiceRecord(BluetoothPrinter.SPP_UUID);
        } catch (IOException e) {
            BtLog.error("create() failed", e);
        }
        socket = tmp;
    }

    @Override
    public final void run() {
        setName("ConnectThread");

        // Discovery is cancelled before connecting, because an ongoing Bluetooth discovery slows
        // down outgoing connections.
        service.bluetoothAdapter.cancelDiscovery();

        try {
            if (socket == null)
                throw new IOException("no socket");
            socket.connect();
        } catch (IOException e) {
            BtLog.log("*** Connect IOE - 1 ***");
            // On failure the state goes to 4 and the connections stop, the socket is closed, then
            // the server is restarted so the printer goes back to listening.
            service.connectionFailed();
            // Close the socket
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e2) {
                BtLog.log("*** Connect IOE - 2 ***");
            }

            BluetoothPrinter.INSTANCE.startServer();
            return;
        }

        // Reset the ConnectThread because we're done
        synchronized (BluetoothPrinter.INSTANCE) {
            // connectThread is cleared under the INSTANCE monitor before onConnected runs. Code
            // holding the same monitor then sees no pending connect.
            service.connectThread = null;
        }

        service.onConnected(socket, device);
    }

    /**
     * Closing the socket makes a blocked connect() in run() throw. That takes the failure path,
     * including startServer().
     */
    public final void cancel() {
        BtLog.trace();
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            BtLog.error("close() of connect socket failed", e);
        }
    }
}
