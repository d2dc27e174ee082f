/*
 * Handles the Android GATT callbacks for one GattConnection and turns each Bluetooth event into
 * updates of FiloManager's shared device lists and caches and of the Repository records.
 * Connection changes move a device between devicesConnecting, devicesConnected and
 * devicesDisconnected, and ask FiloManager to reconnect whatever is still waiting. A successful
 * connect starts service discovery. Discovery then writes the user's key to the key
 * characteristic, or during pairing reads it first so it can be checked. Characteristic reads
 * chain further reads (battery, firmware, serial number) until the stored record is filled in.
 * Descriptor, MTU, PHY, reliable-write and notification events are only forwarded to the
 * connection's channels.
 */
package com.galdera.filo.library.ble.ble_connection

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build

import com.galdera.filo.FiloApp
import com.galdera.filo.FiloConfig
import com.galdera.filo.activity.login.helper.UserUtility
import com.galdera.filo.activity.utility.utils.Log
import com.galdera.filo.library.ble.FiloManager
import com.galdera.filo.library.ble.ble_utilities.def_value.BleUUID
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState
import com.galdera.filo.library.model.FiloBT
import com.galdera.filo.library.receiver.FiloRingCharacteristic
import com.galdera.filo.model.Filo
import com.galdera.filo.repository.Repository
import com.galdera.filo.service.constantValue.ComfortStatus
import com.galdera.filo.service.constantValue.FiloType

import java.nio.charset.Charset
import java.util.UUID

import kotlin.text.Charsets

import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

import splitties.init.appCtx

import timber.log.Timber

/**
 * GATT event handler of a [GattConnection]
 */
class GattConnectionCallback(internal val connection: GattConnection) : BluetoothGattCallback() {

    /**
     * Key characteristic saved during service discovery. onCharacteristicRead writes to it after a
     * successful pairing check, so discovery must have run before that read arrives. It stays null
     * until a service containing the key characteristic has been seen.
     */
    var key: BluetoothGattCharacteristic? = null

    /**
     * On connection state change
     *
     * @param gatt new gatt
     * @param status connection status
     * @param newState new state
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Marks that the stack answered and cancels the pending response timer, so the timer does
        // not fire for an attempt that already produced a callback. Any exception from cancelling
        // is swallowed.
        FiloManager.clientResponse = true
        try {
            if (FiloManager.clientTimerRespSched != null) {
                FiloManager.clientTimerRespSched?.cancel()
            }

        } catch (e: Exception) {

        }

        // Stored record for this address. It is null when the device was never saved, for example
        // during a first pairing.
        var filo = Repository.getInstance(FiloManager.application_context).getFiloByUser(gatt.device.address)
        // A clean disconnect of a device that is unknown or marked deleted is ignored entirely. No
        // state, list or reconnection change follows, so such a device is not queued for another
        // attempt.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED && (filo == null || filo.deleted == 1))
            return
        Timber.i(gatt.device.address + " status gatt callback " + status + " new state " + newState)
        Log.i("onConnectionSt", gatt.device.address + " " + status + " " + newState)

        // Only GATT_SUCCESS together with STATE_CONNECTED counts as a connection. Every other
        // pair, including a failure status with STATE_CONNECTED, takes the disconnection path.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // The result arrives in onServicesDiscovered, which finishes setup and adds the device
            // to devicesConnected. Until then the device is in none of the three lists.
            gatt.discoverServices()
            Log.i("SERVICE_DISCOVERED", "inizio a scroprire i servizi")

            // Sync state
            val filo = Filo()
            filo.address = (gatt.device.address)
            filo.state_connection = ConnectionState.CONNECTED
            // The owner is the current user's key, the same key that discovery later writes to the
            // device.
            filo.owner = UserUtility(FiloManager.application_context).key
            FiloManager.updateLastPosition(filo)
            try {
                // Update cache
                FiloManager.updateState(gatt.device.address, ConnectionState.CONNECTED)
                Log.i("GATTCONNECTION", "RIMUOVO " + gatt.device.address)
                // Leaving devicesConnecting keeps reconnection from retrying this device, and the
                // device2tempt counter for this address is reset to 0.
                FiloManager.removeByList(FiloManager.devicesConnecting, gatt.device)
                FiloManager.device2tempt.put(gatt.device.address, 0)
            } catch (e: Exception) {
                Timber.e("ERROR_PAIR", e.message)
            }

        } else {
            Log.i("Client TENTATIVI", gatt.device.address + " " + status + " " + newState)
            Log.i("NEW STATE", "" + newState)

            // Update state
            FiloManager.updateState(gatt.device.address, ConnectionState.DISCONNECTED)
            FiloManager.removeByList(FiloManager.devicesConnecting, gatt.device)
            // remove returns the gatt registered at the end of discovery, or null if the device
            // never got that far. Only a device that was really connected gets the last-position
            // update below.
            val removedGatt = FiloManager.devicesConnected.remove(gatt.device)
            // The ring characteristic stored at discovery belongs to this gatt, which is closed
            // below, so it is dropped here.
            FiloManager.sound.remove(gatt.device.address)

            // On the first disconnection the comfort zone and last position are handled once, and
            // then the device is added to devicesDisconnected and devicesConnecting. A device
            // already in devicesDisconnected is only removed from devicesConnecting and added
            // back.
            if (!FiloManager.containsDevice(FiloManager.devicesDisconnected, gatt.device)) {
                val connection_state = filo?.state_connection
                Timber.e("BEFORE STATE CONNESSO ? $connection_state")
                // Changes only the in-memory copy passed to the comfort zone and position updates;
                // the cache state was already set to DISCONNECTED above. A device with no stored
                // record (one being paired) has neither.
                filo?.state_connection = ConnectionState.DISCONNECTED

                /*
                    Handle disconnection while the comfort zone is on
                 */
                if (filo != null && FiloConfig.isComfortOn && filo.comfortActivated != ComfortStatus.DISACTIVATED) {
                    // Scheduled only when the comfort feature is on globally, the device has a
                    // stored record and its comfort status is not DISACTIVATED.
                    FiloManager.scheduleComfortZoneNotification(filo)
                }

                if (removedGatt != null && filo != null) {
                    Timber.e("BEFORE STATE CONNESSO (!NULL) ? $connection_state")
                    FiloManager.updateLastPosition(filo)
                }

                // Adding the device to devicesConnecting is what lets the reconnection(0) call
                // below try it again.
                FiloManager.addToList(FiloManager.devicesDisconnected, gatt.device)
                FiloManager.addToList(FiloManager.devicesConnecting, gatt.device)

            } else {
                FiloManager.removeByList(FiloManager.devicesConnecting, gatt.device)
                FiloManager.addToList(FiloManager.devicesConnecting, gatt.device)
            }

            // The gatt is closed on every disconnection path, whether or not the device had
            // reached devicesConnected.
            connection.closeConnection(gatt)
            if (!FiloManager.devicesConnecting.isEmpty()) {
                Log.i("345: DevicesConnecting", FiloManager.devicesConnecting.toString())
                // Reconnection is requested whenever any device is still waiting, not only this
                // one.
                FiloManager.reconnection(0)
            }

            Log.i("GATT", "Qualcuno si è disconnesso -> " + gatt.device.address)

            // On GATT_FAILURE in the foreground, resetting is set and this gatt's device cache is
            // refreshed. In the background only a log line is written.
            if (status == BluetoothGatt.GATT_FAILURE) {
                Timber.e("Client offro errore 257")
                if (FiloApp.getApplication().isInBackground) {
                    Timber.e("Client Background offro errore 257")
                } else {
                    FiloManager.resetting = true
                    Timber.e("Foreground offro errore 257")
                    Log.i("Client 257 foreground ", "" + FiloManager.devicesConnected.size)
                    FiloManager.refreshDeviceCache(gatt)
                    return
                }
            }
        }

    }

    /**
     * On remote RSSI read
     *
     * @param gatt the gatt
     * @param rssi the new rssi
     * @param status the new status
     */
    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        Log.i("GATTCONNECTION", "LETTURA RSSI " + rssi)
        // The RSSI is reported through readCallback in a fresh FiloBT that holds only the address
        // and the value, and then the next read is chosen from the stored record.
        val filo = FiloBT()
        filo.address = (gatt.device.address)
        filo.rssi = (rssi)
        if (FiloManager.readCallback != null)
            FiloManager.readCallback!!.result(filo, "RSSI", true)
        else
            Timber.e("READ CB NULL")

        // Firmware present but empty reads the serial number if that is missing, otherwise the
        // battery. Firmware that is null or non-empty reads the software revision, picked by
        // device type. Example: firmware "" and serial "" reads SERIAL_NUMBER_STRING; firmware
        // null on a FILO reads SOFTWARE_REVISION_STRING.
        if (Repository.getInstance(FiloManager.application_context).getFilo((filo.address)).firmware_version != null &&
                Repository.getInstance(FiloManager.application_context).getFilo((filo.address)).firmware_version.isEmpty()) {
            if (Repository.getInstance(FiloManager.application_context).getFilo((filo.address)).serial_number == null ||
                    Repository.getInstance(FiloManager.application_context).getFilo((filo.address)).serial_number.isEmpty())
                FiloManager.read(filo, BleUUID.Characteristic.SERIAL_NUMBER_STRING)
            else
                FiloManager.read(filo, BleUUID.Characteristic.BATTERY_LEVEL)
        } else
            if (Repository.getInstance(FiloManager.application_context).getFilo((filo.address)).type.equals(FiloType.FILO))
                FiloManager.read(filo, BleUUID.Characteristic.SOFTWARE_REVISION_STRING)
            else
                FiloManager.read(filo, BleUUID.Characteristic.SOFTWARE_REVISION_STRING_FILOTAG)
    }


    /**
     * On services discover
     *
     * @param gatt the new gatt
     * @param status service status
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // The discovery result goes to servicesDiscoveryChannel here and again at the end of a
        // successful discovery, so on success it is sent twice and on failure once.
        connection.send(connection.servicesDiscoveryChannel, gatt.services, status)
        val filo = FiloBT()
        filo.address = (gatt.device.address)

        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i("SERVICE_DISCOVERED", "" + status)


            // Pairing flow for the address being paired when this connection is not in key-check
            // mode. A device the system already has bonded is reported paired at once. Otherwise a
            // battery read starts, and its result reports pairOK in onCharacteristicRead on
            // Android O and above.
            if (FiloManager.addressPaired.equals(gatt.device.address) && !connection.pairing && FiloManager.pairCallback != null) {
                val filoReal = FiloBT()
                filoReal.address = gatt.device.address
                filoReal.state_connection = ConnectionState.INITIALIZED
                filoReal.type = FiloType.FILO

                Timber.e("DISCOVERY")

                val defaultAdapter = (appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

                if (defaultAdapter.bondedDevices.contains(deviceFor(gatt.device.address))) {
                    FiloManager.pairOK(gatt.device)
                } else {
                    // Read on this gatt: FiloManager.read looks in devicesConnected, which the
                    // device enters only after the services below are handled.
                    gatt.getService(BleUUID.Service.BATTERY_SERVICE)?.getCharacteristic(BleUUID.Characteristic.BATTERY_LEVEL)?.let { gatt.readCharacteristic(it) }
                    Timber.e("OREO -> BATTERIA")
                }

            }

            // May be null for a device that is not stored yet. The safe calls below then skip the
            // state changes.
            val myfilo = Repository.getInstance(FiloManager.application_context).getFilo(gatt.device.address)

            // With no services, connect is called again. The loop below then does nothing, yet the
            // device is still added to devicesConnected.
            if (gatt.services.isEmpty()) {
                gatt.connect()
                Timber.e("NON CI SONO SERVIZI")
            }

            for (service in gatt.services) {
                Timber.d("Service found with UUID: " + service.uuid)

                // Service holding the key characteristic. In pairing mode the key is read so
                // onCharacteristicRead can check it; otherwise the user's key is written straight
                // away, and the write callback marks the device INITIALIZED.
                if (service.uuid.equals(UUID.fromString("f1666f2a-6352-4321-9f5e-1441d92bbfd1"))) {
                    service.characteristics.forEach {

                        if (it.uuid.equals(BleUUID.Characteristic.WRITEKEY)) {

                            key = it
                            if (connection.pairing) {
                                gatt.readCharacteristic(key)
                                // This only skips to the next characteristic; it does not leave
                                // onServicesDiscovered.
                                return@forEach
                            } else {
                                Log.i("GATTCONNECTION", "Ho scoperto la chiave " + gatt.device.address)
                                Timber.e("Ho scoperto i servizi ->Scrivo la chiave")
                                // A FILO on its first pairing is not stored yet: it is stored once paired.
                                myfilo?.state_connection = ConnectionState.CONNECTED
                                if (it.value != null)
                                    Log.i("SERVICE_DISCOVERED", gatt.device.address + " " + "Ho scoperto i servizi ->Scrivo la chiave che vale... " + String(it.value))


                                connection.writeKey(gatt, key)
                            }
                        }
                    }
                }


                if (service.uuid.equals(BleUUID.Service.IMMEDIATE_ALERT)) {
                    service.characteristics.forEach {

                        // The characteristic is kept in FiloManager.sound under this address until
                        // a disconnect removes it. A stored FILO is marked INITIALIZED as soon as
                        // it is found, without waiting for the key write.
                        if (it.uuid.equals(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"))) {
                            Log.i("GATTCONN", "Mi memorizzo l'alert level " + gatt.device.address)
                            FiloRingCharacteristic(it, gatt.device.address)
                            FiloManager.sound.put(gatt.device.address, it)

                            if (myfilo != null && myfilo.type.equals(FiloType.FILO))
                                FiloManager.updateState(gatt.device.address, ConnectionState.INITIALIZED)
                        }

                    }

                }


            }

            // Finishing discovery for one device lets reconnection continue with the others still
            // in devicesConnecting.
            if (!FiloManager.devicesConnecting.isEmpty()) {
                Log.i("348: DevicesConnecting", FiloManager.devicesConnecting.toString())
                FiloManager.reconnection(0)
                Log.i("GATT", FiloManager.devicesConnecting.toString())
            }

            // The device moves from devicesDisconnected into devicesConnected with this gatt. The
            // disconnect path removes that entry again, and later reads look the gatt up there.
            FiloManager.removeByList(FiloManager.devicesDisconnected, gatt.device)
            FiloManager.devicesConnected.put(gatt.device, gatt)
            connection.send(connection.servicesDiscoveryChannel, gatt.services, status)
        } else {
            // A failed discovery only marks the device as disconnected. The gatt is not closed and
            // the device is not added to devicesConnecting.
            FiloManager.addToList(FiloManager.devicesDisconnected, gatt.device)
            Timber.e("NON RIESCO A SCOPRIRE I SERVIZI")
            Log.i("SERVICE_DISCOVERED", "" + status)

        }

    }


    /**
     * On read characteristic
     *
     * @param gatt the new gatt
     * @param characteristic the discovered characteristic
     * @param status the characteristic status
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {

        // Every read result goes to readChannel first, before the per-characteristic handling
        // below.
        connection.send(connection.readChannel, characteristic, status)

        // Key check during pairing: check_key compares the key read from the device with the
        // user's key bytes. On a match the key is written back, using the characteristic saved in
        // key at discovery, and pairOK follows for the address being paired. On a mismatch pairNOK
        // is called.
        if (connection.pairing && characteristic.uuid.equals(BleUUID.Characteristic.WRITEKEY)) {

            Timber.i("Letta chiave CHIAVE" + String(characteristic.value))
            if (connection.check_key(characteristic.value, UserUtility(FiloManager.application_context).key.toByteArray())) {
                connection.writeKey(gatt, key)

                if (FiloManager.addressPaired.equals(gatt.device.address)) {
                    FiloManager.pairOK(gatt.device)
                }
            } else {
                FiloManager.pairNOK(gatt.device)
            }

        }


        // On Android O and above every battery read reports pairOK, which completes the unbonded
        // pairing started in onServicesDiscovered.
        if (characteristic.uuid.equals(BleUUID.Characteristic.BATTERY_LEVEL)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val filo = FiloBT()
                filo.address = (gatt.device.address)
                FiloManager.pairOK(deviceFor(filo.address))
            }

            val filo = Filo()
            filo.address = (gatt.device.address)
            // getIntValue returns null when the value is too short for one byte. In that case
            // discovery runs again and nothing is stored.
            if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0) == null) {
                gatt.discoverServices()
                return
            }

            Log.i("GATTCONNECTION", "READEDBATTERY " + characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0))

            filo.battery_level = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0))

            FiloManager.readedBattery(filo, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0))
            Repository.getInstance(FiloManager.application_context).updateBTInfo(filo)
            // The battery flag asks for a single write of byte 2 after a battery read.
            // onCharacteristicWrite reports that byte as a ring, and the flag is cleared so the
            // write happens only once.
            if (FiloManager.battery) {
                FiloManager.write(filo, byteArrayOf(2))
                FiloManager.battery = false
            } else
                Log.i("GATTCONN", "READBATTERYFALSE")

            val connection_state = Repository.getInstance(FiloManager.application_context).getFilo(gatt.device.address).state_connection
            Timber.e("boh " + connection_state)
            // A battery read is taken as proof that setup finished, so the device is set to
            // INITIALIZED unless it already is.
            if (connection_state != ConnectionState.INITIALIZED) {
                FiloManager.updateState(gatt.device.address, ConnectionState.INITIALIZED)
                Timber.e("capiti capiti")
            }


            // Firmware that is still null or empty triggers a software revision read, picked by
            // device type. That read in turn asks for the serial number.
            if (Repository.getInstance(FiloManager.application_context).getFilo(filo.address).firmware_version == null || Repository.getInstance(FiloManager.application_context).getFilo(filo.address).firmware_version.equals("")) {
                if (Repository.getInstance(FiloManager.application_context).getFilo(filo.address).type.equals(FiloType.FILO))
                    FiloManager.read(filo, BleUUID.Characteristic.SOFTWARE_REVISION_STRING)
                else
                    FiloManager.read(filo, BleUUID.Characteristic.SOFTWARE_REVISION_STRING_FILOTAG)
            }


        }

        // A FILOTAG serial is stored as hex from byte2hex and saved through updateSerialNumber as
        // well. Other types decode the raw bytes as UTF-8 text.
        if (characteristic.uuid.equals(BleUUID.Characteristic.SERIAL_NUMBER_STRING)) {
            val filo = Repository.getInstance(FiloManager.application_context).getFilo(gatt.device.address)
            if (Repository.getInstance(FiloManager.application_context).getFilo(filo.address).type.equals(FiloType.FILOTAG)) {
                filo.serial_number = (FiloManager.byte2hex(characteristic.value))
                Repository.getInstance(FiloManager.application_context).updateSerialNumber(filo)

            } else
                filo.serial_number = (String(characteristic.value, Charset.forName("UTF-8")))

            Repository.getInstance(FiloManager.application_context).updateBTInfo(filo)
            Log.i("GATTCONNECTION", "READEDSERIALNUMBER " + filo.serial_number)
            if (FiloManager.readCallback != null)
                FiloManager.readCallback!!.result(filo, "SERIAL_NUMBER", true)

        }




        // The same type rule applies here: hex for FILOTAG, UTF-8 for the rest. The serial number
        // is then read if it is null or empty.
        if (characteristic.uuid.equals(BleUUID.Characteristic.SOFTWARE_REVISION_STRING)) {
            val filo = Repository.getInstance(FiloManager.application_context).getFilo(gatt.device.address)
            if (Repository.getInstance(FiloManager.application_context).getFilo(filo.address).type.equals(FiloType.FILOTAG))
                filo.firmware_version = (FiloManager.byte2hex(characteristic.value))
            else
                filo.firmware_version = (String(characteristic.value, Charset.forName("UTF-8")))

            Repository.getInstance(FiloManager.application_context).updateBTInfo(filo)
            Log.i("GATTCONNECTION", "READEDFW " + filo.serial_number)
            FiloManager.readCallback?.result(filo, "FW", true)
            if (Repository.getInstance(FiloManager.application_context).getFilo(filo.address).serial_number == null)
                FiloManager.read(filo, BleUUID.Characteristic.SERIAL_NUMBER_STRING)
            else
                if (Repository.getInstance(FiloManager.application_context).getFilo(filo.address).serial_number.isEmpty())
                    FiloManager.read(filo, BleUUID.Characteristic.SERIAL_NUMBER_STRING)

        }

        // This revision is always decoded as UTF-8 and saved from a fresh record that holds only
        // the address and firmware. Here the serial is read only when it is null, not when it is
        // empty.
        if (characteristic.uuid.equals(BleUUID.Characteristic.SOFTWARE_REVISION_STRING_FILOTAG)) {
            val filo = Filo()
            filo.address = (gatt.device.address)
            filo.firmware_version = (String(characteristic.value, Charsets.UTF_8))
            Repository.getInstance(FiloManager.application_context).updateBTInfo(filo)
            Log.i("GATTCONNECTION", "READEDSFIRMWARE " + filo.firmware_version)
            FiloManager.readCallback?.result(filo, "FW", true)
            if (Repository.getInstance(FiloManager.application_context).getFilo(filo.address).serial_number == null)
                FiloManager.read(filo, BleUUID.Characteristic.SERIAL_NUMBER_STRING)
        }


    }


    /**
     * On characteristic write
     *
     * @param gatt the new gatt
     * @param characteristic the characteristic to be written
     * @param status write status
     */
    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        val filo = FiloBT()
        filo.address = (gatt.device.address)
        Log.i("RING", "charwrite")
        // A completed key write marks the device INITIALIZED. It then checks whether the serial
        // number must still be read.
        if (characteristic.uuid.equals(BleUUID.Characteristic.WRITEKEY)) {
            Timber.i("sCRITTA CHIAVE WRITE" + String(characteristic.value))
            Log.i("GATTCONNECTION", "TENTATIVO SCRITTURA CHIAVE")
            FiloManager.updateState(gatt.device.address, ConnectionState.INITIALIZED)
            val filoDb = Repository.getInstance(FiloManager.application_context).getFilo(gatt.device.address)
            var readSerial = false
            // isEmpty on a null serial or a null record throws, and the catch turns that into
            // readSerial = true. The null check on filoDb below stops a read for a missing record.
            // Example: serial "0" has length 1, so it is read again.
            try {
                if (filoDb.serial_number.isEmpty()) {
                    readSerial = true
                } else {
                    if (filoDb.serial_number == null) {
                        readSerial = true
                    } else {
                        if (filoDb.serial_number.length == 1) {
                            readSerial = true
                        }
                    }


                }
            } catch (npe: Exception) {
                readSerial = true
            }



            if (readSerial && filoDb != null) {
                FiloManager.read(filoDb, BleUUID.Characteristic.SERIAL_NUMBER_STRING)
            }

        } else {

            // Every write other than the key write clears the battery flag, including a failed
            // one.
            FiloManager.battery = false
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A null value sends the device back through discovery in CONNECTING state and
                // nothing more is done with this write.
                if (characteristic.value == null) {
                    Timber.i("characteristic value ring = NULL ")
                    gatt.discoverServices()
                    FiloManager.updateState(gatt.device.address, ConnectionState.CONNECTING)
                    return
                }

                // A first byte of 2 is reported as a ring and any other value as a stop; for
                // example, value {0} sends FILO STOP.
                if (characteristic.value[0].toInt() == 2)
                    FiloManager.sendOnFirebase("FILO RING", gatt.device.address)
                else
                    FiloManager.sendOnFirebase("FILO STOP", gatt.device.address)

                val filo = FiloBT()
                filo.address = (gatt.device.address)
                // A successful write is reported with the value that was written, so the receiver
                // can tell ring from stop.
                FiloManager.written(filo, true, characteristic.value)
                Timber.i("scritto altro")
            } else {
                Log.i("GATTCONNECT", "gatt failure")
                val filo = FiloBT()
                filo.address = (gatt.device.address)
                // A failed write is reported with success false and the value that was attempted.
                FiloManager.written(filo, false, characteristic.value)
            }
        }
    }


    /**
     * On reliable write completed and send
     *
     * @param gatt the new gatt
     * @param status write completed status
     */
    override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) {
        // Only the status is meaningful here, so Unit is sent as the payload.
        connection.send(connection.reliableWriteChannel, Unit, status)
    }

    /**
     * On characteristic change and send
     *
     * @param gatt the new gatt
     * @param characteristic the changed characteristic
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // The notification is forwarded from a coroutine on the UI dispatcher, so the callback
        // thread returns at once while the channel send may suspend.
        launch(UI) {
            characteristicChangedAction(characteristic)
        }
    }

    /**
     * Is triggered when the remote peripheral sends a notification as a result of
     * [BluetoothGatt.setCharacteristicNotification]
     *
     * Suspends until the channel accepts the characteristic, so a full channel holds back this
     * notification.
     */
    private suspend fun characteristicChangedAction(characteristic: BluetoothGattCharacteristic) {
        connection.characteristicChangedChannel.send(characteristic)
    }

    /**
     * On descriptor read and send
     *
     * @param gatt the new gatt
     * @param descriptor the read descriptor
     * @param status descriptor status
     */
    override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        // Forwards the descriptor read result to readDescChannel.
        connection.send(connection.readDescChannel, descriptor, status)
    }

    /**
     * On descriptor write and send
     *
     * @param gatt the new gatt
     * @param descriptor the written descriptor
     * @param status descriptor status
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        // Forwards the descriptor write result to writeDescChannel.
        connection.send(connection.writeDescChannel, descriptor, status)
    }

    /**
     * On mtu change and send
     *
     * @param gatt the gatt
     * @param mtu the new MTU
     * @param status write completed status
     */
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // Forwards the negotiated MTU and its status to mtuChannel.
        connection.send(connection.mtuChannel, mtu, status)
    }

    /**
     * On PHY read and send
     *
     * @param gatt the gatt
     * @param txPhy the TX PHY
     * @param rxPhy the RX PHY
     * @param status read status
     */
    override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
        // The TX and RX values are packed into one Phy so both arrive with the status as a single
        // result.
        connection.send(connection.phyReadChannel, GattConnection.Phy(txPhy, rxPhy), status)
    }

}
