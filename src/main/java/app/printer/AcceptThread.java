/*
 * Background thread that listens on an RFCOMM server socket for a device connecting to this one.
 * While the printer state is 1 or 2, it passes each accepted socket to
 * BluetoothPrinter.onConnected. BluetoothPrinter.startServer creates and starts it, and cancel
 * closes the server socket, which ends the blocking accept and the loop.
 */
package app.printer;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

final class AcceptThread extends Thread {
    private BluetoothPrinter printer;
    private final BluetoothServerSocket serverSocket;

    /**
     * A failed listen leaves serverSocket null, so run returns at once and cancel does nothing.
     */
    public AcceptThread(BluetoothPrinter bluetoothPrinter) {
        BluetoothServerSocket bluetoothServerSocket;
        this.printer = bluetoothPrinter;
        BtLog.trace();
        try {
            bluetoothServerSocket = bluetoothPrinter.bluetoothAdapter.listenUsingRfcommWithServiceRecord("NGX-BTP", BluetoothPrinter.SPP_UUID);
        } catch (Exception e) {
            BtLog.error("listen() failed", e);
            bluetoothServerSocket = null;
        }
        this.serverSocket = bluetoothServerSocket;
    }

    public final void cancel() {
        try {
            if (this.serverSocket != null)
                this.serverSocket.close();
        } catch (IOException e) {
            BtLog.error("close() of server failed", e);
        }
    }

    @Override
    public final void run() {
        setName("AcceptThread");
        BluetoothSocket socket;
        // Stops once state reaches 3, which onConnected sets after it has also cancelled this
        // thread.
        while (this.printer.state != 3 && this.serverSocket != null) {
            try {
                socket = this.serverSocket.accept();
                if (socket != null) {
                    // Locks the same monitor as BluetoothPrinter's synchronized methods, so the
                    // state read in the switch cannot change before onConnected runs.
                    synchronized (BluetoothPrinter.INSTANCE) {
                        switch (this.printer.state) {
                            case 0:
                            case 3:
                                try {
                                    socket.close();
                                } catch (Exception e) {
                                    BtLog.error("Could not close unwanted socket", e);
                                }
                                continue;
                            case 1:
                            case 2:
                                this.printer.onConnected(socket, socket.getRemoteDevice());
                                continue;
                        }
                    }
                    continue;
                } else {
                    continue;
                }
            } catch (Exception e) {
                BtLog.info("Accept Exception");
                break;
            }
        }
    }
}
