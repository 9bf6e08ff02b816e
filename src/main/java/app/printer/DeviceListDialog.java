/*
 * Builds and shows, in code, a device picker with a list of paired printers, a list for newly
 * found devices, a progress bar and a scan button. List clicks, the scan button and cancel are
 * wired to listener classes that call back into this shared instance. show registers
 * DeviceDiscoveryReceiver for found, bond-change and discovery-finished broadcasts, and dispose
 * cancels discovery and unregisters it. Paired rows line up by position with pairedAddresses, and
 * the new-device listener reads newAddresses by position. The address picked from either list goes
 * to BluetoothPrinter.saveDevice.
 */
package app.printer;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

enum DeviceListDialog {

    INSTANCE;

    /**
     * Package-visible fields are read by ScanButtonListener and the two click listeners.
     */
    Activity activity;
    private Context context;
    BluetoothAdapter adapter;
    private ArrayAdapter pairedAdapter;
    ArrayAdapter newAdapter;
    AlertDialog dialog;
    TextView newLabel;
    ProgressBar progressBar;
    private ListView pairedList;
    private Button scanButton;
    private ListView newList;
    private TextView pairedLabel;
    List<String> newAddresses;
    List<String> pairedAddresses;
    /**
     * Listeners and the receiver are created once with the enum instance and reused by every show.
     */
    private AdapterView.OnItemClickListener pairedClickListener = new PairedDeviceClickListener(this);
    private AdapterView.OnItemClickListener newClickListener = new NewDeviceClickListener(this);
    private final BroadcastReceiver receiver = new DeviceDiscoveryReceiver(this);

    /**
     * True when any entry equals SPP_UUID; null, which getDeviceUuids may return, counts as no
     * match.
     */
    private static boolean hasPrinterUuid(ParcelUuid[] uuids) {
        if (uuids == null) {
            return false;
        }
        for (ParcelUuid parcelUuid : uuids) {
            if (parcelUuid.getUuid().equals(BluetoothPrinter.SPP_UUID)) {
                return true;
            }
        }
        return false;
    }

    private static ParcelUuid[] getDeviceUuids(BluetoothDevice device) {
        ParcelUuid[] uuids;

        BtLog.info("address : " + device.getAddress());
        // Use the proper flavor for the API level
        if (Build.VERSION.SDK_INT < 15) {
            try {
                // Below API 15 the method is reached by reflection; any of the four caught
                // failures gives null, so the device can then match only by name.
                Method m = BluetoothDevice.class.getDeclaredMethod("getUuids");
                m.setAccessible(true);
                uuids = (ParcelUuid[]) m.invoke(device);
            } catch (IllegalAccessException e) {
                uuids = null;
                BtLog.error("getUUID", e);
            } catch (IllegalArgumentException e2) {
                uuids = null;
                BtLog.error("getUUID", e2);
            } catch (NoSuchMethodException e3) {
                uuids = null;
                BtLog.error("getUUID", e3);
            } catch (InvocationTargetException e4) {
                uuids = null;
                BtLog.error("getUUID", e4);
            }
        } else {
            uuids = device.getUuids();
            if (uuids == null) {
                BtLog.info("UUIDs are null : " + device.getName());
            } else {
                for (int j = 0; j < uuids.length; j++) {
                    // getUuids is called again for each entry only to log it.
                    BtLog.info(j + " : " + device.getUuids()[j].getUuid().toString() + "\n");
                }
            }
        }
        return uuids;
    }


    final public void show(Activity activity) {
        BtLog.trace();
        // New address lists on every show, so positions from an earlier dialog do not carry into
        // this one.
        this.newAddresses = new ArrayList<>();
        this.pairedAddresses = new ArrayList<>();
        this.context = activity;
        this.activity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("List of devices");
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        this.scanButton = new Button(context);
        this.scanButton.setLayoutParams(layoutParams);
        this.scanButton.setText("scan devices");
        this.scanButton.setOnClickListener(new ScanButtonListener(this));
        this.pairedAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1);
        this.newAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1);
        this.pairedList = new ListView(context);
        this.pairedList.setLayoutParams(layoutParams);
        this.pairedList.setAdapter(this.pairedAdapter);
        this.pairedList.setOnItemClickListener(this.pairedClickListener);
        this.pairedList.setPadding(10, 3, 10, 0);
        this.newList = new ListView(context);
        this.newList.setLayoutParams(layoutParams);
        this.newList.setAdapter(this.newAdapter);
        this.newList.setOnItemClickListener(this.newClickListener);
        this.newList.setPadding(10, 3, 10, 0);
        int color = context.getResources().getColor(android.R.color.background_dark);
        this.pairedLabel = new TextView(context);
        this.pairedLabel.setTextColor(color);
        this.pairedLabel.setText("Paired Devices");
        this.pairedLabel.setPadding(10, 10, 10, 0);
        this.newLabel = new TextView(context);
        this.newLabel.setTextColor(color);
        this.newLabel.setText("Other Available Devices");
        // The new-device header stays hidden until ScanButtonListener shows it.
        this.newLabel.setVisibility(TextView.GONE);
        this.newLabel.setPadding(10, 10, 10, 0);
        this.progressBar = new ProgressBar(context);
        this.progressBar.setIndeterminate(true);
        this.progressBar.setVisibility(TextView.INVISIBLE);
        this.progressBar.setLayoutParams(layoutParams);
        linearLayout.addView(this.pairedLabel, 0);
        linearLayout.addView(this.pairedList, 1);
        linearLayout.addView(this.newLabel, 2);
        linearLayout.addView(this.newList, 3);
        linearLayout.addView(this.progressBar, 4);
        linearLayout.addView(this.scanButton, 5);
        builder.setView(linearLayout);
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The same receiver is registered twice with different filters; the single
        // unregisterReceiver in dispose removes both.
        this.activity.registerReceiver(this.receiver, intentFilter);
        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.activity.registerReceiver(this.receiver, intentFilter);
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = this.adapter.getBondedDevices();
        BluetoothDevice[] bluetoothDeviceArr = bondedDevices.toArray(new BluetoothDevice[bondedDevices.size()]);
        if (bluetoothDeviceArr.length > 0) {
            for (BluetoothDevice bluetoothDevice : bluetoothDeviceArr) {
                ParcelUuid[] deviceUuids = getDeviceUuids(bluetoothDevice);
                // A bonded device is listed if it offers SPP_UUID or has a printer name, and its
                // address is appended to pairedAddresses at the same index as its row.
                if (hasPrinterUuid(deviceUuids) || BluetoothPrinter.isPrinterName(bluetoothDevice.getName())) {
                    if (BtLog.isEnabled()) {
                        // With logging on, a row shows the name and the address on two lines.
                        this.pairedAdapter.add(bluetoothDevice.getName() + "\n" + bluetoothDevice.getAddress());
                    } else {
                        this.pairedAdapter.add(bluetoothDevice.getName());
                    }
                    this.pairedAddresses.add(bluetoothDevice.getAddress());
                }
            }
        } else {
            // This placeholder has no entry in pairedAddresses, so tapping it lands in the
            // listener's out-of-range catch. If devices are bonded but none match, the list stays
            // empty with no placeholder.
            this.pairedAdapter.add("No paired devices found");
        }
        // Both click listeners cancel the dialog, so dispose runs through this listener after a
        // pick as well.
        builder.setOnCancelListener(new CancelListener(this));
        this.dialog = builder.create();
        this.dialog.show();
    }


    /**
     * Set by init; show replaces it with the activity it registers the receiver on.
     */
    public final void setContext(Context context) {
        this.context = context;
    }


    /**
     * A second call, or one before show, reaches unregisterReceiver with nothing registered; the
     * IllegalArgumentException Android throws then is swallowed.
     */
    final public void dispose() {
        BtLog.trace();
        BluetoothPrinter.devicePickerOpen = false;
        if (this.adapter != null) {
            this.adapter.cancelDiscovery();
        }
        if (this.context != null) {
            // Unregister broadcast listeners
            try {
                this.context.unregisterReceiver(this.receiver);
            } catch (IllegalArgumentException ignore) {
            }
        }
    }
}
