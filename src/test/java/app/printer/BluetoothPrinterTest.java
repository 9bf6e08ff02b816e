/*
 * Robolectric tests drive the shared BluetoothPrinter singleton, using shadow Bluetooth adapters,
 * devices and sockets. They cover init, enable requests, the device picker, connecting, listening,
 * printing and status reports. The printer reports to a main-looper Handler that records copies of
 * every message. await idles that looper until a condition holds, and received pulls states (code
 * 1), device names (4) and status texts out of the record. Private threads and sockets are reached
 * by reflection to feed input and read the bytes written.
 */
package app.printer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    private static final String PRINTER = "00:11:22:33:44:55";

    /**
     * Every test shares this one instance, so state a test leaves behind reaches the next unless
     * tearDown clears it.
     */
    private final BluetoothPrinter printer = BluetoothPrinter.INSTANCE;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the looper recycles the original once handleMessage returns.
            messages.add(Message.obtain(msg));
        }
    };
    private Activity activity;

    /** A printer that refuses every connection. */
    @Implements(BluetoothSocket.class)
    public static class ShadowRefusingSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void connect() throws IOException {
            // @Config applies this to the failed-connect test, so every connect attempt there ends
            // in this exception.
            throw new IOException("refused");
        }
    }

    /** An adapter that can't listen while it is off, as on a device. */
    @Implements(BluetoothAdapter.class)
    public static class ShadowOffAdapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // isEnabled is the shadow's own flag, so setEnabled(false) in a test makes the next
            // listen throw.
            if (!isEnabled()) {
                throw new IOException("Bluetooth is off");
            }
            return super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    @Before
    public void setUp() {
        // Bluetooth starts on in every test, so init makes no enable request unless a test turns
        // it off.
        shadowOf(adapter).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Names the default printer, so connect tests can expect BTP-1 in the device-name message.
        device(PRINTER, "BTP-1");
    }

    @After
    public void tearDown() {
        printer.shutdown();
        // shutdown keeps a pending enable request; one ensureServerStarted call clears it
        printer.ensureServerStarted();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Bonded devices still have to be passed to setBondedDevices to appear among the adapter's
     * paired devices.
     */
    private BluetoothDevice bonded(String address, String name) {
        BluetoothDevice device = device(address, name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        return device;
    }

    /**
     * Polls up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so
     * messages posted by the printer's threads reach the handler. The last idle and assert turn a
     * timeout into a test failure.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private List<Object> received(int what) {
        List<Object> found = new ArrayList<>();
        for (Message m : messages) {
            if (m.what == what) {
                // State messages carry the state in arg1. Code 4 carries device_name and every
                // other code carries status_text, so received(6) in the status test gives "90".
                found.add(what == 1 ? (Object) m.arg1 : m.getData().getString(what == 4 ? "device_name" : "status_text"));
            }
        }
        return found;
    }

    private String saved() {
        // Forgetting the device stores an empty string here, not null.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("mBtpDevice", null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField reads the runtime class, so renaming the printer's private field breaks
        // the test with NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private BluetoothSocket connected() throws Exception {
        printer.initWithHandler(activity, handler);
        printer.saveDevice(PRINTER);
        // saveDevice both stores the address and starts connecting, and state 3 is what a
        // successful connect reaches.
        await(() -> printer.getState() == 3);
        // The connected thread's socket is what the printer writes to and reads from, so tests
        // feed input and read output through its shadow.
        return field(field(printer, "connectedThread"), "socket");
    }

    private static byte[] sent(BluetoothSocket socket) throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // available() counts everything written so far, so this returns all bytes sent since the
        // socket opened.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    private static LinearLayout picker() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Children are found by position: 1 is the paired list, 3 the found list, 5 the view
        // clicked to scan, and 2 turns visible while scanning.
        return (LinearLayout) shadowOf(dialog).getView();
    }

    private static List<Object> rows(ListView list) {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i));
        }
        return rows;
    }

    @Test
    public void initReportsOkOnceAndRejectsBadArguments() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> printer.initWithHandler(activity, null));
        assertThrows(IllegalArgumentException.class, () -> printer.init(null));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertThrows(BluetoothNotSupportedException.class, () -> printer.init(activity));
        // The shadow's support flag is static, so it is restored before the real init below.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true);

        assertTrue(printer.initWithHandler(activity, handler));
        // A second init still returns true but reports already initialized instead of a fresh OK.
        assertTrue(printer.init(activity));
        await(() -> messages.size() == 2);
        assertEquals(asList("Bluetooth Printer is initialized OK", "Bluetooth Printer is already initialized - 1"), received(5));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndItsResultConnectsTheSavedPrinter() throws Exception {
        // A saved address makes the enable result connect at once instead of opening the picker.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("mBtpDevice", PRINTER).commit();
        shadowOf(adapter).setEnabled(false);
        printer.initWithHandler(activity, handler);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        // onActivityResult is later called with request code 2 to deliver the answer.
        assertEquals(2, asked.requestCode);

        shadowOf(adapter).setEnabled(true);
        printer.onActivityResult(2, Activity.RESULT_OK, activity);
        await(() -> printer.getState() == 3);
    }

    @Test
    public void enableResultOpensThePickerWhenNoPrinterIsSavedAndReportsRefusal() throws Exception {
        shadowOf(adapter).setEnabled(false);
        printer.initWithHandler(activity, handler);
        printer.onActivityResult(2, Activity.RESULT_CANCELED, activity);
        await(() -> received(5).contains("Bluetooth not enabled"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(adapter).setEnabled(true);
        // Accepted with nothing saved, the result opens the picker and leaves the state at 0.
        printer.onActivityResult(2, Activity.RESULT_OK, activity);
        picker();
        assertEquals(0, printer.getState());
    }

    @Test
    public void pickerListsPairedPrintersAndARowConnects() throws Exception {
        BluetoothDevice sppDevice = bonded("00:11:22:33:44:66", "Counter");
        // Counter qualifies through SPP_UUID and BTP-1 with no UUIDs set, while Headset is left
        // out.
        shadowOf(sppDevice).setUuids(new ParcelUuid[]{new ParcelUuid(BluetoothPrinter.SPP_UUID)});
        shadowOf(adapter).setBondedDevices(new HashSet<>(asList(bonded(PRINTER, "BTP-1"), sppDevice, bonded("00:11:22:33:44:77", "Headset"))));
        printer.initWithHandler(activity, handler);
        printer.selectDevice(activity);

        ListView paired = (ListView) picker().getChildAt(1);
        // Sets are compared because the bonded devices come from a HashSet with no fixed order.
        assertEquals(new HashSet<>(asList("BTP-1", "Counter")), new HashSet<>(rows(paired)));
        // The row is clicked by its label's index; the click saves the address, closes the dialog
        // and connects.
        paired.performItemClick(null, rows(paired).indexOf("BTP-1"), 0);
        assertEquals(PRINTER, saved());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        await(() -> printer.getState() == 3);
        assertEquals(asList("BTP-1"), received(4));
    }

    @Test
    public void scanListsFoundPrintersAndARowConnects() throws Exception {
        printer.initWithHandler(activity, handler);
        printer.selectDevice(activity);
        LinearLayout picker = picker();
        picker.getChildAt(5).performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals(View.VISIBLE, picker.getChildAt(2).getVisibility());
        assertEquals(View.GONE, picker.getChildAt(5).getVisibility());

        BluetoothDevice pairedPrinter = bonded("00:11:22:33:44:88", "BTP-9");
        // Only NDP-7 is expected in the list; the already bonded BTP-9 and Phone are both left
        // out.
        for (BluetoothDevice found : asList(device("00:11:22:33:44:99", "NDP-7"), pairedPrinter, device("00:11:22:33:44:AA", "Phone"))) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Broadcast receivers run on the main looper, so idling delivers them before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView found = (ListView) picker.getChildAt(3);
        assertEquals(asList("NDP-7"), rows(found));
        found.performItemClick(null, 0, 0);
        assertEquals("00:11:22:33:44:99", saved());
        await(() -> printer.getState() == 3);
    }

    @Test
    public void emptyPickerSaysSoAndCancellingStopsDiscoveryAndReceivers() throws Exception {
        printer.initWithHandler(activity, handler);
        printer.selectDevice(activity);
        LinearLayout picker = picker();
        assertEquals(asList("No paired devices found"), rows((ListView) picker.getChildAt(1)));
        picker.getChildAt(5).performClick();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("No devices found"), rows((ListView) picker.getChildAt(3)));

        // Discovery receivers are registered on the application, so they are looked up there.
        assertFalse(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
        assertTrue(adapter.isDiscovering());
        // Cancelling must stop discovery and unregister both receivers, or they would outlive the
        // picker.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isDiscovering());
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)).isEmpty());
    }

    @Test
    public void savedPrinterConnectsAndNamesItself() throws Exception {
        connected();
        // The connect reports state 2 before reaching 3, then names the device.
        assertEquals(asList(2, 3), received(1));
        assertEquals(asList("BTP-1"), received(4));
        assertEquals(PRINTER, saved());
    }

    @Test
    @Config(shadows = ShadowRefusingSocket.class)
    public void failedConnectReportsFailureThenListensAgain() throws Exception {
        printer.initWithHandler(activity, handler);
        printer.saveDevice(PRINTER);
        await(() -> received(1).size() == 4);
        assertEquals(asList(2, 4, 0, 1), received(1));
    }

    @Test
    @Config(shadows = ShadowOffAdapter.class)
    public void bluetoothTurnedOffBeforeConnectingReportsFailureAndStops() throws Exception {
        printer.initWithHandler(activity, handler);
        // Bluetooth goes off after init; the same 2, 4, 0, 1 sequence follows, and disconnect then
        // leaves state 0.
        shadowOf(adapter).setEnabled(false);
        printer.saveDevice(PRINTER);
        await(() -> received(1).size() == 4);
        assertEquals(asList(2, 4, 0, 1), received(1));
        printer.disconnect();
        assertEquals(0, printer.getState());
    }

    @Test
    public void listeningAcceptsAPrinterConnectingIn() throws Exception {
        printer.initWithHandler(activity, handler);
        printer.ensureServerStarted();
        assertEquals(1, printer.getState());
        BluetoothServerSocket server = field(field(printer, "acceptThread"), "serverSocket");
        // The shadow server socket hands an incoming device to the accept thread, which connects
        // it.
        shadowOf(server).deviceConnected(adapter.getRemoteDevice(PRINTER));
        await(() -> printer.getState() == 3);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addedTextPrintsAsFramedBitmapRows() throws Exception {
        printer.initWithHandler(activity, handler);
        printer.addText("Hi");
        printer.printBuffered();
        await(() -> received(5).size() == 3);
        // Unconnected, the two calls yield two not-connected reports after the init message.
        assertEquals(asList("Not connected to any bluetooth printer", "Not connected to any bluetooth printer"), received(5).subList(1, 3));
        // Shutting down lets connected() below init the printer afresh.
        printer.shutdown();

        BluetoothSocket socket = connected();
        printer.addText("");
        // The empty string is refused with a toast, so the buffer stays empty and the print
        // reports nothing to print.
        assertEquals("Not text to add", ShadowToast.getTextOfLatestToast());
        printer.printBuffered();
        await(() -> received(5).contains("No text to print"));

        printer.addText("Hi");
        printer.printBuffered();
        byte[] out = sent(socket);
        int rows = 0;
        int inked = 0;
        int i = 0;
        // Each row is 0x1B 0x31, a two-byte length with the low byte first, and that many bytes.
        // The loop walks rows until the closing 0x1B 0x32.
        while (out[i + 1] == 0x31) {
            assertEquals(0x1B, out[i]);
            int length = (out[i + 2] & 0xFF) | (out[i + 3] & 0xFF) << 8;
            assertTrue(length <= 48);
            if (length > 0) {
                // A row never ends in a zero byte because trailing zeros are trimmed, so an
                // all-blank row has length 0.
                assertTrue(out[i + 3 + length] != 0);
                inked++;
            }
            rows++;
            i += 4 + length;
        }
        assertArrayEquals(new byte[]{0x1B, 0x32}, new byte[]{out[i], out[i + 1]});
        assertEquals(out.length, i + 2);
        // Some rows are inked and some blank, so the text really rendered and blank rows were
        // trimmed.
        assertTrue(inked > 0 && inked < rows);
    }

    @Test
    public void bytesAreSentAsTrimmedRecordsOf48() throws Exception {
        BluetoothSocket socket = connected();
        byte[] data = new byte[100];
        data[0] = 1;
        for (int i = 48; i < 96; i++) {
            data[i] = 0x22;
        }
        data[96] = 0x33;
        data[97] = 0x33;
        // The 100 bytes are split into records of 48. Bytes 0..47 are 1 then zeros, trimmed to
        // length 1. Bytes 48..95 are all 0x22 and keep length 48. Bytes 96..99 are 33 33 00 00,
        // trimmed to 2. The 0x1B 0x32 closer follows.
        assertTrue(printer.printBytes(data));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{0x1B, 0x31, 1, 0, 1});
        expected.write(new byte[]{0x1B, 0x31, 48, 0});
        expected.write(data, 48, 48);
        expected.write(new byte[]{0x1B, 0x31, 2, 0, 0x33, 0x33, 0x1B, 0x32});
        assertArrayEquals(expected.toByteArray(), sent(socket));
    }

    @Test
    public void printerStatusReachesTheHandler() throws Exception {
        BluetoothSocket socket = connected();
        // a lone acknowledge with nothing pending
        shadowOf(socket).getInputStreamFeeder().write(0xAA);
        InputStream in = socket.getInputStream();
        // Waits until the reader has taken the byte; the final list below shows it produced no
        // status text.
        await(() -> {
            try {
                return in.available() == 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        byte[][] statuses = {{0x1B, 0x00, 0x66, 0x00}, {0x1B, 0x00, 0x67, 0x00}, {0x1B, 0x42, 0x5A, 0x00}, {0x1B, 0x00, 0x55, 0x00}};
        int[] codes = {7, 8, 6, 9};
        for (int i = 0; i < statuses.length; i++) {
            // Each frame is fed only after the previous one's message arrived, so the asserts pair
            // frames in order with codes 7, 8, 6 and 9.
            shadowOf(socket).getInputStreamFeeder().write(statuses[i]);
            int code = codes[i];
            await(() -> !received(code).isEmpty());
        }
        assertEquals(asList("PAPER OUT"), received(7));
        assertEquals(asList("PAPER IN"), received(8));
        assertEquals(asList("90"), received(6));
        assertEquals(asList("Bluetooth Printer is Switched Off"), received(9));
        assertEquals(asList("Bluetooth Printer is initialized OK", "PAPER OUT", "PAPER IN", "Battery level: 90%", "Bluetooth Printer is Switched Off"), received(5));
        // After the switched-off report the connection drops back to state 0.
        await(() -> printer.getState() == 0);
    }

    @Test
    public void connectionIsDroppedResumedAndForgotten() throws Exception {
        connected();
        printer.resumeConnection();
        // resumeConnection leaves the printer at state 0, and connectSavedDevice reconnects the
        // saved printer.
        assertEquals(0, printer.getState());
        printer.connectSavedDevice();
        await(() -> printer.getState() == 3);
        printer.disconnect();
        assertEquals(0, printer.getState());

        printer.forgetDevice();
        assertEquals("", saved());
        // With the saved address empty, connectSavedDevice leaves the state at 0.
        printer.connectSavedDevice();
        assertEquals(0, printer.getState());

        printer.release();
        // After release, a new init reports a fresh OK rather than already initialized. Clearing
        // the record makes contains see only new messages.
        messages.clear();
        printer.initWithHandler(activity, handler);
        await(() -> received(5).contains("Bluetooth Printer is initialized OK"));
    }

    @Test
    public void clearPairingsUnpairsPrintersAndForgetsTheSavedOne() throws Exception {
        BluetoothDevice phone = bonded("00:11:22:33:44:AA", "Phone");
        BluetoothDevice other = bonded("00:11:22:33:44:99", "NDP-7");
        shadowOf(adapter).setBondedDevices(new HashSet<>(asList(bonded(PRINTER, "BTP-1"), other, phone)));
        connected();
        // Phone keeps its bond while both printers lose theirs. Clearing also forgets the saved
        // address and drops the connection.
        assertTrue(printer.clearPairings());
        assertEquals(BluetoothDevice.BOND_NONE, adapter.getRemoteDevice(PRINTER).getBondState());
        assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, phone.getBondState());
        assertEquals("", saved());
        assertEquals(0, printer.getState());
    }
}
