/*
 * Finds a nearby tag over Bluetooth LE and starts its pairing. register starts a scan: on Lollipop
 * and later it is filtered by device name and service UUID, and below Lollipop it has no filter. A
 * device is accepted when its name equals FiloManager.filoName, its RSSI is above -70 and the
 * Repository holds no live record for it. Once a device is accepted, tagFound stores it in
 * FiloManager and then either finishes a tag pairing through connectFiloTag or starts system
 * bonding through bond. registerAddress scans for one known address for 10 seconds, and connect
 * opens a GattConnection. The scan callback, settings and filters are shared fields, so each new
 * scan replaces the previous ones.
 */
package com.galdera.filo.library.ble.ble_scan

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.RemoteException
import android.support.annotation.RequiresApi

import com.galdera.filo.activity.login.helper.UserUtility
import com.galdera.filo.activity.utility.utils.Log
import com.galdera.filo.geolocation.CurrentPosition
import com.galdera.filo.library.ble.FiloManager
import com.galdera.filo.library.ble.ble_connection.GattConnection
import com.galdera.filo.library.ble.ble_connection.deviceFor
import com.galdera.filo.library.ble.ble_scan.register.Registrable
import com.galdera.filo.library.ble.ble_utilities.toast
import com.galdera.filo.library.ble.ble_utilities.def_value.BleUUID
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState
import com.galdera.filo.library.model.FiloBT
import com.galdera.filo.library.receiver.error
import com.galdera.filo.library.receiver.logConnectionChanges
import com.galdera.filo.library.receiver.ring
import com.galdera.filo.repository.Repository
import com.galdera.filo.service.constantValue.FiloType

import splitties.init.appCtx

import kotlinx.coroutines.experimental.TimeoutCancellationException

import timber.log.Timber

class BleScanHeater @JvmOverloads constructor(private val scanMode: Int = ScanSettings.SCAN_MODE_LOW_LATENCY) : Registrable {
    /**
     * The first tagFound call sets this to true, and nothing in this class clears it, so devices
     * found later on the same instance are only logged.
     */
    var bonded: Boolean = false
    /**
     * Copy of FiloManager.filoName taken by setScanParameter; it decides which device name the
     * Lollipop filter uses.
     */
    var filtername: String? = null
    /**
     * Holds the callback of the latest Lollipop scan; unregister and the delayed stop in
     * registerAddress stop whatever callback is stored here at the moment they run.
     */
    var scanCallback: ScanCallback? = null

    /**
     * Used below Lollipop, where startLeScan runs without filters, so the name and signal checks
     * here do all the matching.
     */
    private val leScanCallback = object : BluetoothAdapter.LeScanCallback {
        override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
            if (device == null || device.name == null)
                return

            Log.i("FILO2SCAN", "" + device.address + " " + rssi)
            // A device is accepted only while filofinded is false, its name equals
            // FiloManager.filoName and its RSSI is above -70: -65 passes and -75 does not. Every
            // device that fails these checks reaches the else log, not only one that was already
            // found.
            if (!filofinded && device.name == FiloManager.filoName && rssi > -70) {
                // already returns true for addresses the Repository holds as not deleted, so known
                // tags are skipped.
                if (!already(device.address)) {
                        // Here tagFound runs before the scan stops, the reverse of the Lollipop
                        // callback; tagFound sets filofinded first, so results arriving in between
                        // fail the check above.
                        tagFound(device,scanRecord,null)
                    unregister()
                }
            } else
                Timber.e("GIA TROVATO")
        }
    }


    /**
     * Synchronized so that two results arriving together cannot both pass the bonded check and
     * create two FiloBT objects.
     */
    @Synchronized
    fun tagFound(device: BluetoothDevice, scanRecord: ByteArray?, result: ScanRecord?) {
        // Set first so that scan callbacks still running stop accepting devices.
        filofinded = true
        Timber.e("SONO NEL SYNCHRONIZED")
        if (!bonded) {
            bonded = true
            // filo2finded must be set before connectFiloTag runs, because connectFiloTag reads
            // this field rather than its argument.
            filo2finded = FiloBT()
            filo2finded!!.address = device.address
            FiloManager.filo2Pairing = filo2finded
            FiloManager.addressPaired = device.address
            if (device.name == FILOTAG) {
                if (scanRecord != null) {
                    // Both findSN outcomes call connectFiloTag, so the result of the check does
                    // not change what happens next.
                    if (findSN(scanRecord)) {
                        connectFiloTag(filo2finded!!)
                    } else {
                        connectFiloTag(filo2finded!!)
                    }
                } else {
                    // The Lollipop callback passes a null byte array together with its ScanRecord,
                    // so a tag with neither one raises NullPointerException here.
                    if (result == null) {
                        throw NullPointerException()
                    }
                    if (findSN(result)) {
                        connectFiloTag(filo2finded!!)

                    } else {

                        connectFiloTag(filo2finded!!)
                    }
                }
            } else if (device.name == FILO) {
                // Only the plain FILO name goes through system bonding; the type is set before
                // bond starts.
                filo2finded!!.type = FiloType.FILO
                bond(device)
            }
        } else
            Timber.e("GIA BONDED " + device.address)

    }

    /**
     * Starts system pairing by calling BluetoothDevice.createBond through reflection on the main
     * looper of CurrentPosition.context. It returns at once, pairing finishes later, and any
     * reflection failure is only logged.
     */
    fun bond(device: BluetoothDevice) {

        val mainLooper = CurrentPosition.context.mainLooper
        val mainHandler = Handler(mainLooper)
        Timber.e("PAIRING DI " + device.address)
        mainHandler.post {
            Log.d("pairbond_method", "Start Pairing...")
            val methodName = "createBond"

            // Empty argument arrays select and call the no-argument createBond overload.
            val cArg = arrayOfNulls<Class<*>>(0)
            val pArg = arrayOfNulls<Any>(0)


            try {
                Log.d("pairDevice()", "Start Pairing...")
                val m = device.javaClass.getMethod(methodName, *cArg)
                m.invoke(device, *pArg)
                Log.d("pairDevice()", "Pairing finished.")
            } catch (e: Exception) {
                Log.e("pairDevice()", e.message)
            }

        }


    }


    /**
     * Returns counter as it stands; the scans use the address overload below instead.
     */
    fun already(): Int {
        return counter
    }


    /**
     * Looks the address up with getFilo first, then with getFiloByUser. A record from getFilo
     * decides the result alone: deleted == 0 gives true, and any other value gives false without
     * the second lookup. If neither lookup finds a record, the result is false and the device
     * counts as new.
     */
    fun already(address: String): Boolean {
        val filo = Repository.getInstance(FiloManager.application_context).getFilo(address)


        if (filo != null)
            return filo.deleted == 0

        val filoTag = Repository.getInstance(FiloManager.application_context).getFiloByUser(address)
        if (filoTag != null)
            return filoTag.deleted == 0

        return false
    }

    override fun register() {
        // Cleared at every start so the callbacks accept a device again.
        filofinded = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Must run before startScan, because it fills the filters and scanSettings fields that
            // startScan reads.
            setScanParameter()
            scanCallback = object : ScanCallback() {
                override fun onScanFailed(errorCode: Int) {
                    Timber.e("Scan failed. ErrorCode: $errorCode")
                }

                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                override fun onScanResult(callbackType: Int, result: ScanResult?) {
                    if (result == null)
                        return
                    if (result.device.name == null)
                        return
                    Log.i("SCAN_TEST", result.device.address + " name" + result.device.name + " " + FiloManager.filoName)
                    if (!filofinded && result.device.name == FiloManager.filoName && result.rssi > -70) {
                        if (!already(result.device.address)) {
                            Timber.e("SONO NEL RISULTATO SCAN " + result.device.address)
                            // The scan stops before tagFound, so no further results arrive while
                            // pairing starts.
                            unregister()
                            tagFound(result.device, null, result.scanRecord)
                        }
                    }
                }
            }
            val bleScanSettings = ScanSettings.Builder()
                    .setScanMode(scanMode).build()
            val bluetoothAdapter = appCtx
                    .getSystemService(Context.BLUETOOTH_SERVICE).let { it as BluetoothManager }.adapter
            // getBluetoothLeScanner returns null when Bluetooth is off, and the safe call then
            // skips the scan without any error.
            bluetoothAdapter.getBluetoothLeScanner()?.startScan(filters, scanSettings, scanCallback)
        } else {

            (appCtx
                    .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.startLeScan(leScanCallback)

        }
    }

    /**
     * Builds scanSettings from scanMode and a one-element filters list keyed on the device name.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun setScanParameter() {

        scanSettings = ScanSettings.Builder()
                .setScanMode(scanMode).build()


        this.filtername = FiloManager.filoName
        val builder = ScanFilter.Builder()
        // The match is exact and case-sensitive: only "FILO" gets the FILO filter, while null or
        // any other value, "filo" included, falls back to "FILO-TAG".
        if (filtername != null && filtername!!.equals("FILO", ignoreCase = false)) {
            builder.setDeviceName("FILO")
            builder.setServiceUuid(ParcelUuid.fromString(BleUUID.Service.LINK_LOSS.toString()))
            builder.setServiceUuid(ParcelUuid.fromString(BleUUID.Service.TX_POWER.toString()))
        } else
            builder.setDeviceName("FILO-TAG")
        // ScanFilter.Builder keeps a single service UUID, so each setServiceUuid call replaces the
        // previous one and both branches end with IMMEDIATE_ALERT.
        builder.setServiceUuid(ParcelUuid.fromString(BleUUID.Service.IMMEDIATE_ALERT.toString()))
        val mScanFilter = builder.build()
        // A new list replaces any filters left by registerAddress.
        filters = ArrayList<ScanFilter>()
        (filters as ArrayList<ScanFilter>).add(mScanFilter)
    }

    /**
     * Stops the current scan through the API for this version, using the scanCallback field on
     * Lollipop and later or leScanCallback below it.
     */
    override fun unregister() {
        Log.i("REGISTER", "UNREGISTER")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val bluetoothAdapter = appCtx
                    .getSystemService(Context.BLUETOOTH_SERVICE).let { it as BluetoothManager }.adapter
            bluetoothAdapter.getBluetoothLeScanner()?.stopScan(scanCallback)
        } else {
            (appCtx
                    .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.stopLeScan(leScanCallback)

        }

    }

    /**
     * Looks for one known address for at most 10 seconds. On Lollipop and later, a match adds the
     * device to FiloManager.devicesConnecting and stops the scan. Below Lollipop, a match opens a
     * GATT link, which its callback closes.
     */
    fun registerAddress(address: String) {


        var mLeScanCallback: BluetoothAdapter.LeScanCallback? = object : BluetoothAdapter.LeScanCallback {
            override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {


                if (device != null) {

                    // The address comparison is exact, so the caller must pass it in the same case
                    // that BluetoothDevice.getAddress returns.
                    if (device.address == address) {
                        Log.i("RSSI", "" + device.address + " " + rssi)

                        (appCtx
                                .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.stopLeScan(this)
                        // Nothing is done over this link: its client is closed once it has connected
                        // or failed, so it keeps no GATT client slot.
                        val callback = object : BluetoothGattCallback() {
                            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                                gatt.close()
                            }
                        }

                        // With autoConnect set to true, the system waits for the device to become
                        // available instead of failing quickly.
                        device.connectGatt(FiloManager.application_context, true, callback)
                    }

                }
            }
        }
        var unregister = { Log.i("REGISTER", "UNREGISTER2") }
        // Any scan started earlier is stopped first, because the shared scanCallback is replaced
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanCallback != null) {
                val bluetoothAdapter = appCtx
                        .getSystemService(Context.BLUETOOTH_SERVICE).let { it as BluetoothManager }.adapter
                bluetoothAdapter.getBluetoothLeScanner()?.stopScan(scanCallback)
            }
        } else {
            if (mLeScanCallback != null)
                (appCtx
                        .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.stopLeScan(mLeScanCallback)

        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanSettings = ScanSettings.Builder()
                    .setScanMode(scanMode).build()

            val builder = ScanFilter.Builder()
            // This filter matches only this address while it advertises IMMEDIATE_ALERT.
            builder.setDeviceAddress(address)
            builder.setServiceUuid(ParcelUuid.fromString(BleUUID.Service.IMMEDIATE_ALERT.toString()))
            val mScanFilter = builder.build()
            filters = ArrayList<ScanFilter>()
            (filters as ArrayList<ScanFilter>).add(mScanFilter)
            scanCallback = object : ScanCallback() {
                override fun onScanFailed(errorCode: Int) {
                    Timber.e("Scan failed. ErrorCode: $errorCode")
                }

                override fun onScanResult(callbackType: Int, result: ScanResult?) {
                    if (result == null)
                        return
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.i("RSSI", "" + result.device.address + " " + result.rssi)
                        FiloManager.addToList(FiloManager.devicesConnecting, result.device)
                        // The qualifier is needed because a plain unregister() here would call the
                        // local unregister lambda, which only logs.
                        this@BleScanHeater.unregister()
                    }
                }
            }
            val bleScanSettings = ScanSettings.Builder()
                    .setScanMode(scanMode).build()
            val bluetoothAdapter = appCtx
                    .getSystemService(Context.BLUETOOTH_SERVICE).let { it as BluetoothManager }.adapter
            bluetoothAdapter.getBluetoothLeScanner()?.startScan(filters, scanSettings, scanCallback)
            // Stop the scan after 10 seconds
            Handler(Looper.getMainLooper()).postDelayed({
                val bluetoothAdapter = appCtx
                        .getSystemService(Context.BLUETOOTH_SERVICE).let { it as BluetoothManager }.adapter
                bluetoothAdapter.getBluetoothLeScanner()?.stopScan(scanCallback)
            }, 10000)
        } else {
            (appCtx
                    .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.startLeScan(mLeScanCallback)
            // Stop the scan after 10 seconds
            Handler(Looper.getMainLooper()).postDelayed({
                (appCtx
                        .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.stopLeScan(mLeScanCallback)
            }, 10000)

        }

    }

    /**
     * Suspends while GattConnection connects; pairing is turned off, and error,
     * logConnectionChanges and ring are called on the connection in that order before connect.
     * Every failure is logged and rethrown to the caller.
     */
    suspend fun connect(address: String) {
        val device = deviceFor(address)
        Timber.e("GATT SONO QUI")
        val gatt = GattConnection(device)


        try {
            gatt.pairing = false
            gatt.error()
            gatt.logConnectionChanges()
            gatt.ring()
            gatt.connect()
        } catch (timeout: TimeoutCancellationException) {
            // The 30000 in the text is a fixed number and is not read from the connection.
            val message = "Connection timed out after " +
                    "${30000} milliseconds!"

            message.toast()
            Timber.e(message)
            throw timeout
        } catch (cancelled: kotlinx.coroutines.experimental.CancellationException) {
            val message =  "Cancellation Exception " +
            "${30000} milliseconds!"
            Timber.e(message)
            throw cancelled
        } catch (exiting: Exception) {
            // A failed connection reaches the caller, as a timeout does.
            Timber.e(exiting)
            throw exiting
        }
        // Reached only when connect returns without throwing.
        Timber.e("GATT SONO ALLA FINE " + (gatt.callback != null).toString())
    }

    fun findSN(scanRecord: ScanRecord): Boolean {

        // True when the record holds at least one manufacturer-specific data entry; below Lollipop
        // the result is always false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) scanRecord.manufacturerSpecificData.size() != 0
        else false

    }

    fun findSN(scanRecord: ByteArray): Boolean {
        // Tests byte 31 of the raw advertisement; the array must hold at least 32 bytes, or the
        // index throws ArrayIndexOutOfBoundsException.
        return scanRecord[31] != 0.toByte()
    }

    /**
     * Works on filo2finded, the same object tagFound passes in as filoTag. It marks the object as
     * FILOTAG, owned by the current user key and CONNECTED, then hands it to
     * FiloManager.canConnect. It reports success through pairCallback if one is set, and a
     * RemoteException from that call is only logged.
     */
    fun connectFiloTag(filoTag: FiloBT) {
        filo2finded!!.type = FiloType.FILOTAG
        filo2finded!!.owner = UserUtility(FiloManager.application_context).key
        filo2finded!!.state_connection = ConnectionState.CONNECTED
        FiloManager.canConnect(filo2finded!!)
        try {
            if (FiloManager.pairCallback != null ) {
                FiloManager.pairCallback!!.onPairingSuccess(filo2finded)
            }
        } catch (e: RemoteException) {
            Log.i("SCAN:TEST", "TROVANULLO")
            e.printStackTrace()
        }

    }





}
