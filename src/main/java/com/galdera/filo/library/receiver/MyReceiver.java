/*
 * Handles Bluetooth ACL connect and disconnect broadcasts and bond state changes. Every broadcast
 * first unregisters FiloManager's BLE scan receiver and ignores any failure. ACL events are only
 * logged. A device moving to BOND_NONE is reported to the pair callback as a pairing failure. A
 * device reaching BOND_BONDED is wrapped in a FiloBT of type FILO and passed to
 * FiloManager.connect.
 */
package com.galdera.filo.library.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.library.model.FiloBT;
import com.galdera.filo.service.constantValue.FiloType;

import timber.log.Timber;

public class MyReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        // Wrapped because unregister may throw; any exception is logged and swallowed so the rest
        // of onReceive still runs.
        try{
            FiloManager.INSTANCE.getScanBleDevice().unregister();
        }catch (Exception ex){
            Timber.e("non faccio unregister");
        }

        final BluetoothDevice bluetoothDevice;
        Log.i("FILO-BROADCAST", "INIZIO ");
        String action = intent.getAction();
        // The device extra is read only for ACL actions. For any other action bluetoothDevice
        // stays null and the switch below takes its default branch.
        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            bluetoothDevice = (BluetoothDevice) intent.getExtras().get(BluetoothDevice.EXTRA_DEVICE);
        } else {
            bluetoothDevice = null;
        }
        switch (action) {
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                if (bluetoothDevice != null)
                    Log.i("FILO-BROADCAST", "CONNECTED " + bluetoothDevice.toString());
                else
                    Log.i("FILO-BROADCAST", "CONNECTED device null");

                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                if (bluetoothDevice != null)
                    Log.i("FILO-BROADCAST", "DISCONNECTED" + bluetoothDevice.toString());
                else
                    Log.i("FILO-BROADCAST", "DISCONNECTED device null");

                break;
            default:
                break;
        }
        Log.i("Pairing", action);
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
            Timber.e("rICHIESTA BONDING");
            Log.i("FILO", "PAIRING ACTION");

            // When the variant is PAIRING_VARIANT_PIN, abortBroadcast stops an ordered broadcast
            // from reaching later receivers. Any other value, including the ERROR default when the
            // extra is absent, is only logged.
            int variantType = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
            switch (variantType) {
                case BluetoothDevice.PAIRING_VARIANT_PIN:
                    Log.i("SET_PIN", "TRUE");
                    abortBroadcast();
                    break;
                default:
                    Log.i("PIN_TYPE", "Unexpected pairing type: " + variantType);
                    break;
            }

            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            System.out.println("UPDATE Pairing Name " + dev.getName() + " Value " +
                    dev.getAddress() + " Bond state " + dev.getBondState());
            // Any move to BOND_NONE is reported as failure "BOND_NONE" with the device address,
            // but only if a pair callback is set. A RemoteException from the callback is printed
            // and not rethrown.
            if (dev.getBondState() == BluetoothDevice.BOND_NONE) {
                System.out.println("Pairing ora è Unpaired");
                FiloBT filoBT = new FiloBT();
                filoBT.setAddress(dev.getAddress());
                if (FiloManager.INSTANCE.getPairCallback() != null) {
                    try {
                        FiloManager.INSTANCE.getPairCallback().onPairingFailure("BOND_NONE", filoBT.getAddress());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else if (dev.getBondState() == BluetoothDevice.BOND_BONDING) {
                System.out.println("Pairing ora è Pairing");
            } else if (dev.getBondState() == BluetoothDevice.BOND_BONDED) {
                // Only the address and the FILO type are set. The other FiloBT fields keep their
                // defaults (battery_level -1, other ints 0, strings null) when handed to connect.
                FiloBT filoBT = new FiloBT();
                filoBT.setAddress(dev.getAddress());
                filoBT.setType(FiloType.FILO);
                FiloManager.INSTANCE.connect(filoBT);
            }
        }
    }
}
