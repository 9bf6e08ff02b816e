/*
 * Reads status bytes from a connected Bluetooth printer and writes outgoing data to it, on its own
 * thread. run() polls the socket input and appends bytes to the service's shared commandBuffer and
 * readCount. It also releases entries from service.pendingQueue when input is idle or a lone 0xAA
 * byte arrives. When exactly 4 or 8 bytes have built up, the hex text of the buffer is matched
 * against known status messages, which are reported through notifyStatus and sendStatusMessage.
 * Write and read failures both end in service.disconnect(), and cancel() stops the loop.
 */
package app.printer;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This thread runs during a connection with a remote device.
 * It handles all incoming and outgoing transmissions.
 */
final class ConnectedThread extends Thread {
    private final BluetoothSocket socket;
    private final InputStream input;
    private final OutputStream output;
    /**
     * Set by cancel(); run() checks it before each pass of its loop.
     */
    private boolean cancelled = false;
    private BluetoothPrinter service;

    public ConnectedThread(BluetoothPrinter service, BluetoothSocket socket) {
        this.service = service;
        this.socket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            BtLog.error("temp sockets not created", e);
        }

        // Either stream stays null if getting the streams threw.
        input = tmpIn;
        output = tmpOut;
    }

    /**
     * Sets the stop flag first, then closes the socket; any error from close is ignored.
     */
    public final void cancel() {
        cancelled = true;
        try {
            if (socket != null)
                socket.close();
        } catch (Exception e2) {
        }
    }

    /**
     * Sends the whole buffer in one write; an IOException disconnects the service instead of
     * reaching the caller.
     */
    public final void write(byte[] buffer) {
        try {
            output.write(buffer);
        } catch (IOException e) {
            service.disconnect();
        }
    }

    @Override
    public final void run() {

        // Each read takes at most 32 bytes.
        byte[] buffer = new byte[32];

        while (!cancelled) {
            try {
                // available() does not block, so an idle socket makes the loop spin, releasing one
                // pendingQueue entry per idle pass while any remain.
                int readLength = input.available();

                if ((readLength == 0)
                        && (service.pendingQueue.peek() != null)) {
                    service.pendingQueue.take();
                }


                if (readLength == 0)
                    continue;

                readLength = input.read(buffer);

                if (readLength > 0) {

                    // A lone 0xAA byte also releases one pendingQueue entry, if any, and is not
                    // stored in commandBuffer.
                    if (readLength == 1 && buffer[0] == (byte) 0xAA) {
                        service.pendingQueue.poll();
                        continue;
                    } else {


                        try {
                            // Other bytes are appended at readCount. If they would run past
                            // commandBuffer, the buffer and count are reset and this chunk is
                            // dropped.
                            System.arraycopy(buffer, 0, service.commandBuffer, service.readCount, readLength);
                        } catch (ArrayIndexOutOfBoundsException e) {
                            service.readCount = 0;
                            Arrays.fill(service.commandBuffer, (byte) 0);
                            readLength = 0;
                        }

                        // After an overflow readLength is 0, so readCount stays at 0. For example,
                        // two 2-byte reads bring readCount to 4 and trigger parsing below, while a
                        // 3-byte and then a 2-byte read give 5, which is not parsed and keeps
                        // growing with later reads.
                        service.readCount += readLength;
                        BtLog.log("Read Length : " + readLength);
                        BtLog.log("readBytes : " + service.readCount);
                        BtLog.log("buffer from Printer : " + BtLog.toHex(buffer));
                        BtLog.log("Reading from Printer :" + BtLog.toHex(service.commandBuffer));

                    }

                }

                // A message is parsed only when exactly 4 or 8 bytes have built up. readCount is
                // reset first, but commandBuffer is not cleared here.
                if ((service.readCount == 4)
                        || (service.readCount == 8)) { // is data available ?


                    String buf = BtLog.toHex(service.commandBuffer);
                    BtLog.log("Reading buf Printer :" + buf);
                    service.readCount = 0;
                    // Each recognized message goes to both notifyStatus and sendStatusMessage with
                    // its own code; only the switch-off message also disconnects.
                    switch (buf) {

                        case "1B 00 55 00 ":
                            //switch off
                            service.notifyStatus("Bluetooth Printer is Switched Off");
                            service.sendStatusMessage(9, "Bluetooth Printer is Switched Off");
                            service.disconnect();
                            break;


                        case "1B 00 66 00 ":
                            //paper out
                            service.notifyStatus("PAPER OUT");
                            service.sendStatusMessage(7, "PAPER OUT");
                            break;

                        case "1B 00 67 00 ":
                            //paper in
                            service.notifyStatus("PAPER IN");
                            service.sendStatusMessage(8, "PAPER IN");
                            break;

                        default:
                            // The third hex token is the level, so text starting "1B 42 5A "
                            // decodes 0x5A and reports 90.
                            if (buf.startsWith("1B 42 ")) { // Battery Level
                                String level[] = buf.split(" ");
                                //Parse to int
                                Integer intLevel = Integer
                                        .decode("0x" + level[2]);
                                service.notifyStatus("Battery level: " + String.valueOf(intLevel) + "%");
                                service.sendStatusMessage(6, String.valueOf(intLevel));
                            }
                    }


                }


            } catch (IOException e) {
                // A read error disconnects and ends the loop.
                BtLog.error("disconnected", e);
                service.disconnect();
                break;
            } catch (InterruptedException e) {
                // An interrupted take() is only logged and the loop goes on.
                e.printStackTrace();
            }
        }
    }

}
