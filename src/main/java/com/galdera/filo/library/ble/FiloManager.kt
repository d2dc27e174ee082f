/*
 * Keeps one process-wide Bluetooth LE state for the user's tags and drives connection,
 * reconnection, alerts and last-known positions. Open GATT clients live in devicesConnected, and
 * tags waiting for a link sit in devicesConnecting or devicesDisconnected, always matched by
 * address through addToList, removeByList and containsDevice. The cycle and reconnectAll methods
 * move disconnected tags into the connecting list and start reconnection. Alongside them, a local
 * GATT server is opened so a tag can write to it and raise a "looking for you" notification
 * through sendNotification. State changes flow through updateState to the ConnectionCallback and
 * the Repository, and a drop leads to updateLastPosition storing a location fix. setInstance must
 * run before any method that reads application_context.
 */
package com.galdera.filo.library.ble

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.provider.Settings

import com.galdera.filo.AppMetrics
import com.galdera.filo.FiloApp
import com.galdera.filo.FiloConfig
import com.galdera.filo.R
import com.galdera.filo.activity.utility.adapter.CategoryDrawable
import com.galdera.filo.activity.utility.utils.Log
import com.galdera.filo.activity.utility.utils.SettingPreference
import com.galdera.filo.geolocation.CurrentPosition
import com.galdera.filo.geolocation.LocationServiceHighAccuracy
import com.galdera.filo.helper.NotificationHelper
import com.galdera.filo.library.ble.ble_scan.BleScanHeater
import com.galdera.filo.library.ble.ble_scan.filofinded
import com.galdera.filo.library.ble.ble_utilities.def_value.BleUUID
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState
import com.galdera.filo.library.callback.ConnectionCallback
import com.galdera.filo.library.callback.PairCallback
import com.galdera.filo.library.callback.ReadCallback
import com.galdera.filo.library.callback.WriteCallback
import com.galdera.filo.library.model.FiloBT
import com.galdera.filo.library.model.FiloLocation
import com.galdera.filo.model.Filo
import com.galdera.filo.repository.FirebaseRepository
import com.galdera.filo.repository.Repository
import com.galdera.filo.service.constantValue.FiloType

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.concurrent.fixedRateTimer
import kotlin.concurrent.schedule

import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

import pub.devrel.easypermissions.EasyPermissions

import splitties.init.appCtx

import timber.log.Timber

/**
 * Singleton holding shared mutable Bluetooth state; every field is reached from timers, coroutines
 * on the main thread and GATT callbacks alike, with no locking around the collections.
 */
@SuppressLint("StaticFieldLeak")
object FiloManager {
    var filoName: String ?=null
    private val fm = "FILOMNG "
    var serverResponse = false
    var clientResponse = false
    var alreadyStarted = false
    /**
     * The default comfort-zone delay.
     */
    internal val twentysecs = 20000L
    internal var czsilentinterval : Long?=null
    internal var czdelay : Long = 0
    var filo2SoftNotification = HashMap<String, Boolean>()
    var filo2timeStrongNot = HashMap<String, Long>()
    var filo2czoffset = HashMap<String, Long>()
    var pairCallback: PairCallback? = null
    lateinit var application_context: Context
    var readCallback: ReadCallback? = null
    /**
     * Tag being paired; pairOK marks it INITIALIZED and hands it to pairCallback when the reported
     * device's address equals addressPaired.
     */
    var filo2Pairing: FiloBT? = null
    val services = HashMap<String, BluetoothGattCharacteristic>()
    var statusCallback: ConnectionCallback? = null
    /**
     * Period of the fixed-rate reconnect cycle in milliseconds, 120000 ms being two minutes.
     */
    private var twominutes: Long = 120000
    /**
     * Set by cycle2reconnect_bis to the number of tags waiting in devicesDisconnected when a cycle
     * starts.
     */
    var tempts: Int = 0
    var writeCallback: WriteCallback? = null
    /**
     * Refreshed by bluetoothOn and disconnectAll before use; connectAll reads it without setting
     * it, so one of those must have run first.
     */
    internal lateinit var adapter: BluetoothAdapter
    /**
     * Local GATT server; null means initializeBleNewServer will open a new one, so clearing it
     * when Bluetooth goes off forces a fresh server on the next reconnectAll.
     */
    var server: BluetoothGattServer? = null
    /**
     * Allows one immediate retry when openGattServer returns null; it is cleared before that retry
     * so a second null result does not recurse again.
     */
    var tryInitiliazeServer = true
    private var rateTimer: Timer? = null
    /**
     * Cached tag list from the Repository; several methods reload it only when it is already
     * non-null, so it stays null until some path loads it first.
     */
    var filo_list : ArrayList<FiloBT> ?= null
    internal var operationAttempt : Job ?= null
    var addressPaired = ""
    /**
     * Alert characteristic per tag address, looked up by write to make a tag ring.
     */
    var sound = HashMap<String, BluetoothGattCharacteristic>()
    /**
     * Devices whose reconnection is in progress; reconnectAll starts reconnection whenever this
     * list is not empty.
     */
    var devicesConnecting = ArrayList<BluetoothDevice>()
    /**
     * Devices known to be down; cycle and reconnectAll copy them into devicesConnecting before
     * reconnecting.
     */
    var devicesDisconnected =ArrayList<BluetoothDevice>()
    /**
     * Open GATT client per device; readRssi, read and write only act on devices present here.
     */
    var devicesConnected =HashMap<BluetoothDevice, BluetoothGatt>()
    var battery = false
    lateinit var clientTimerRespSched: TimerTask
    /**
     * Cleared by reconnectAll each time a reconnect pass starts.
     */
    var btoffbroadcastsend = false
    /**
     * Replaced on every readRssi call, the earlier one cancelled first, so one poll runs at a time
     * and stopRssi stops it.
     */
    var timerReadRssi = Timer()
    var device2connected: String?= null
    var device2tempt = HashMap<String, Int>()
    /**
     * Scanner used for pairing scans; pairing, pairOK and pairNOK unregister it before reporting a
     * result.
     */
    var scanBleDevice: BleScanHeater = BleScanHeater()
    /**
     * Delay in milliseconds, 30000 ms, before the task scheduled by initializeBleNewServer runs.
     */
    internal var timeoutResponse: Long = 30000
    var fivemins : Long = 300000
    /**
     * Sound passed with every "looking for you" notification raised by sendNotification.
     */
    internal var alarmLookingFor: Uri?= null
    /**
     * Replaced on every cycle2reconnect_bis, because a cancelled java.util.Timer rejects any new
     * schedule.
     */
    var reconnectTimer = Timer()
    var clientTimerResp = Timer()
    var alarmOutOfrange: Uri?= null
    /**
     * Reset by scanDevice2 and incremented by pairOK; success is reported only when it equals 1,
     * so only the first pairOK after a scan reaches pairCallback.
     */
    var counter =0
    /**
     * Volatile so stop sees a value written from another thread.
     */
    @Volatile
    private var mRunning = false
    private var mThread: Thread? = null
    var resetting : Boolean = false
    fun setCallback(c: ConnectionCallback) {
        statusCallback = c
    }
    /**
     * Polls the RSSI of one connected tag 100 ms after the call and then every 15 s; the value
     * arrives asynchronously in the GATT client callback, and a tag without an entry in
     * devicesConnected is skipped on each tick.
     */
    fun readRssi(filo: FiloBT) {
        val device = (appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(filo.address)
        timerReadRssi.cancel()
        timerReadRssi = Timer()
        timerReadRssi.schedule(100, 15000) {
            devicesConnected[device]?.readRemoteRssi()
        }
    }
    /**
     * Ignores its argument and cancels the single shared timer, which stops polling for whichever
     * tag readRssi last started.
     */
    fun stopRssi(filo: FiloBT) {
        try {
            timerReadRssi.cancel()
        } catch (e: Exception) {
            Log.i("EXC_RSSI", "problem to stop read rssi")
        }
    }
    fun setInstance(c: Context){
        application_context=c
    }
    /**
     * Reports only whether fine location permission has been granted, which Android requires
     * before BLE scan results are delivered.
     */
    fun isLocationEnabledForScanning() : Boolean{
        val perms = Manifest.permission.ACCESS_FINE_LOCATION
        return if (EasyPermissions.hasPermissions(application_context,perms)) {
            true
            } else {
                false
            }
    }
    @JvmStatic
    fun turnOn() {
        val adapter = (appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (!adapter.isEnabled) {
            (appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.enable()
        }
    }

    /**
     * Asks the user through the system dialog; the answer comes back to the activity's
     * onActivityResult under the given request code.
     */
    fun turnOnWithIntent(c: Activity, request:Int) {

        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        c.startActivityForResult(enableBtIntent, request)

    }
    @JvmStatic
    fun turnOnLocationWithIntent_forOsServices(c: Activity, request:Int) {

        val enableLocationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        c.startActivityForResult(enableLocationIntent, request)

    }
    /**
     * Prepares a fresh pairing scan: counter goes back to 0 so pairOK can report once more, and
     * the target name is stored before the scanner is registered.
     */
    fun scanDevice2(name : String) {
        counter = 0
        scanBleDevice.bonded = false
        filoName=name
        scanBleDevice.register()
    }
    /**
     * Stops the scan and reports the given tag as paired; pairCallback must be set before this
     * runs.
     */
    fun pairing(f: FiloBT) {
        try {
            scanBleDevice.unregister()
        }catch (E:Exception){
            Timber.e("non faccio unregister")
        }
        try {
            Log.i("PAIRING"," "+f.state_connection+f.address)
            pairCallback!!.onPairingSuccess(f)
        } catch (e: RemoteException) {
            e.printStackTrace()

        }
    }
    @Throws(RemoteException::class)
    fun getStatusConnection(f:FiloBT) {
        val bluetoothManager =
            (appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
        val bluetoothAdapter = bluetoothManager!!.adapter
        val device = bluetoothAdapter.getRemoteDevice(f.address)
        //Check manager for connected GATT devices
        if (bluetoothManager.getConnectionState(
                device,
                BluetoothProfile.GATT
            ) == BluetoothProfile.STATE_CONNECTED
        ) {
            statusCallback!!.connection_state(f, BluetoothProfile.STATE_CONNECTED)
        }
    }

    /**
     * Removes a tag from every list, drops its bond for FILO tags and closes its GATT client. The
     * client is read from the map before the entry is removed so it can still be closed later.
     */
    fun disconnect(f:FiloBT) {
        val bluetoothManager =
            appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        val device = bluetoothAdapter.getRemoteDevice(f.address)
        if (FiloType.FILO == f.type) {
            try {
                val m = device.javaClass.getMethod("removeBond", null)
                m.invoke(device, null)
            } catch (e: Exception) {

            }

        }
        val connectedFilo =devicesConnected[device]
        if(filo_list!=null){
            filo_list?.remove(f)
        }
        devicesConnected.remove(device)
        devicesDisconnected.remove(device)
        removeByList(devicesDisconnected,device)
        removeByList(devicesConnecting,device)

        // Reloads the cached list from the Repository after the in-memory removal.
        filo_list = Repository.getInstance(application_context).filoBTDeviceByUser as ArrayList<FiloBT>?
        try {
            // Throws when no client was open, and the catch then lets the disconnect carry on;
            // close releases the client registration after disconnect.
            connectedFilo!!.disconnect()
            connectedFilo.close()
        }catch (e:Exception){

        }

        if (f.type.equals(FiloType.FILO)) {
            Timber.e("faccio l'unpair")
            unpair(device)
        }

    }

    /**
     * Launches on the main thread and returns the Job so callers can cancel or join it; the fully
     * qualified name reaches the package-level function of the same name instead of this member.
     */
    fun canConnect(f:FiloBT): Job = launch (UI){
        com.galdera.filo.library.ble.canConnect(f)
    }


    /**
     * Same pattern as canConnect: a main-thread coroutine running the package-level connect for
     * this tag.
     */
    fun connect(f:FiloBT) : Job = launch(UI) {
        com.galdera.filo.library.ble.connect(f)
    }




    /**
     * Forwards the outcome of an alert write to writeCallback, if one is set.
     */
    fun written(filo:FiloBT,success:Boolean,alert:ByteArray){
        writeCallback?.result(filo,success,alert)
    }


    @Deprecated("unused - it doesn't work on Oreo ")
    fun setDefaultRingerMode(oldtRingerMode: Int, volume: Int) {
        val h = Handler(Looper.getMainLooper())
        h.postDelayed(RingerModeRestore(volume, oldtRingerMode), 3000)
    }


    /**
     * Runs the FiloManagerStart routine for the given context inside a main-thread coroutine.
     */
    fun start(c: Context?): Job = launch(UI) {
        FiloManagerStart(c)()
    }


    /**
     * Runs one reconnect cycle now and schedules FiloManagerCycleAgainTask after a delay that
     * depends on app visibility. For example, in the background the wait is 90000 ms and in the
     * foreground 30000 ms. The previous timer is cancelled first so only one follow-up is pending.
     */
    internal fun cycle2reconnect_bis() {
        tempts = devicesDisconnected.size
        var time = 90000L
        if (!FiloApp.getApplication().isInBackground) {
            time = 30000L
        }
        if (reconnectTimer != null)
            reconnectTimer.cancel()
        cycle()
        reconnectTimer = Timer()
        reconnectTimer.schedule(FiloManagerCycleAgainTask(time), time)
    }

    /**
     * Moves every disconnected device into the connecting list, skipping addresses already there.
     * It then either reconnects all or, with Bluetooth off, marks every tag disconnected and drops
     * the server.
     */
    fun cycle() {
        for (i in devicesDisconnected.indices) {
            val device = devicesDisconnected[i]
            addToList(devicesConnecting, device)
        }
        val bluetoothManager = (appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
        val adapter = bluetoothManager.adapter
        if (adapter.isEnabled) {
            reconnectAll()
        } else {
			Timber.e("Bluetooth disattivato")
            disconnectAll()
            server = null
        }
    }

    /**
     * Runs cycle on a timer thread named "hello-timer", first after 100 ms and then every
     * twominutes.
     */
    private fun cycle2reconnect() {
        rateTimer = fixedRateTimer(name = "hello-timer", initialDelay = 100, period = twominutes) {
            cycle()
        }
    }

    /**
     * Called when Bluetooth turns off; the server handle is dropped because it no longer works,
     * and reconnectAll will open a new one.
     */
    fun bluetoothOff() {
        Timber.e("BTMNG Bluetooth disattivato")

       disconnectAll()
        server = null
    }

    /**
     * Called when Bluetooth turns on; refreshes the adapter reference before reconnecting every
     * waiting tag.
     */
    fun bluetoothOn() {
        Timber.e("BTMNG Bluetooth attivato")
        val bluetoothManager = appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        adapter = bluetoothManager.adapter
        reconnectAll()
    }

    /**
     * Deletes every entry whose address matches, not just the first, and uses the iterator's
     * remove so the list can change during the walk.
     */
    fun removeByList(list: ArrayList<BluetoothDevice>, device: BluetoothDevice) {
        var i = list.iterator()
        Log.i ( "LIST_REMOVE" ,list.toString()+" device "+device.address )

        while (i.hasNext()){
            val bt = i.next()
            if (bt.address.equals(device.address)){
                i.remove()
            }
        }
        Log.i ("LIST_REMOVED" , list.toString())
    }
    /**
     * Adds the device only if no entry with the same address exists, so repeated calls never
     * create duplicates; each call walks the whole list.
     */
    fun addToList(list: ArrayList<BluetoothDevice>, device: BluetoothDevice) {
        var contain = false
        for(i in list){
            if(i.address.equals(device.address)){
                contain=true
            }
        }
        if(!contain){
            list.add(device)
        }
    }
    /**
     * Matches by address rather than by object identity, in the same way as addToList and
     * removeByList.
     */
    fun containsDevice(list: ArrayList<BluetoothDevice>, device: BluetoothDevice):Boolean {
        var contain = false
        for(i in list){
            if(i.address.equals(device.address)){
                contain=true
            }
        }
        return contain

    }
     /**
      * Acts only while mRunning is set: it logs the stop, then clears the running and started
      * flags and drops the thread reference.
      */
     fun stop() {
        if (mRunning) {
            sendOnFirebase("STOP","SERVICE")
            mRunning = false
            alreadyStarted = false
            mThread = null
        }
    }


    /**
     * Makes a tag ring by writing the alert bytes to its stored characteristic, which needs both
     * an open client and that characteristic. Otherwise, a tag not yet listed as disconnected is
     * marked down and queued. A tag already listed is marked down again and then repaired: a
     * missing client triggers connect, and a missing characteristic triggers a new service
     * discovery.
     */
    fun write(filo:FiloBT,alert:ByteArray){
        Log.i("FILOMOMANAGER","Ringing")
        val bluetoothManager =
            appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        val device = bluetoothAdapter.getRemoteDevice(filo.address)
        val gatt = devicesConnected.get(device)
        val char = sound.get(device.address)

        if(gatt!=null&&char!=null){
            try {
                char.setValue(alert)
                Log.i("FiloMANAGER","faccio suonare")
                // writeCharacteristic only queues the write; its boolean says whether the request
                // was accepted, and the real outcome arrives later in the GATT callback.
                Log.i("FiloMANAGER","write_suc "+gatt.writeCharacteristic(char)+" "+device.address+" "+(char==null))
            }catch (e:Exception){
                Log.i("FiloMANAGER","EXCEPTION suonare "+e.message)
            }


        }else if(!containsDevice(devicesDisconnected,device)){
            Log.i("FiloMANAGER","GATT O CHAR NULL "+(gatt==null)+" "+(char==null))
            updateState(device.address,ConnectionState.DISCONNECTED)
            addToList(devicesDisconnected,device)
        }else{
            updateState(device.address,ConnectionState.DISCONNECTED)
            if(gatt==null){
                FiloManager.connect(filo)
            }else if (char==null){
                gatt?.discoverServices()
            }

            Log.i("FiloMANAGER", device.address+" è disconnesso")
        }


    }

    /**
     * Opens the local GATT server once, while server is null, and publishes the immediate-alert
     * service with a single write-without-response characteristic.
     * FiloManagerInitializeBleNewServerTask is scheduled after timeoutResponse whether or not the
     * server opens, and it receives its own timer.
     */
    fun initializeBleNewServer() {

        if (server == null) {
            val timeoutTimer = Timer()
            timeoutTimer.schedule( FiloManagerInitializeBleNewServerTask(timeoutTimer), timeoutResponse)
            try {
                Log.i("INITIALIZE SERVER","INIT")
                val bluetoothManager =
                    appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                server = bluetoothManager.openGattServer(application_context, createcallback())
                if(server!=null) {
                    Log.i("INITIALIZE SERVER","NOT NULL")
                    val service = BluetoothGattService(
                        BleUUID.Service.IMMEDIATE_ALERT,
                        BluetoothGattService.SERVICE_TYPE_PRIMARY
                    )
                    service.addCharacteristic(
                        BluetoothGattCharacteristic(
                            UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"),
                            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                            BluetoothGattCharacteristic.PERMISSION_WRITE
                        )
                    )
                    // Registering the service lets tags write to it; those writes arrive in
                    // FiloManagerGattServerCallback.
                    server!!.addService(service)
                }else if(tryInitiliazeServer){
                    Timber.e("INITIALIZE SERVER  NULL RETRY")
                    tryInitiliazeServer=false
                    initializeBleNewServer()
                }
            } catch (e: Exception) {
                Timber.e("INITIALIZE " + e.toString())

            }
        }
    }

    /**
     * Raises the "looking for you" notification for a tag that wrote to the local server, trying
     * the user's tags first and then any stored tag. A named tag gets its name in the text and an
     * analytics event, and the phone-sound flag is saved. An unnamed user tag gets the generic
     * device name and an event with NAME "not_found". A stored tag without a name raises nothing,
     * and any exception in that last path raises the generic text under id 111.
     */
    fun sendNotification(address: String) {

        val filo = Repository.getInstance(application_context).getFiloByUser(address)
        if(filo!=null){
            if(filo.name!=null){
                // The notification id comes from the address's hashCode, so each tag keeps a
                // stable id across calls.
                sendNotification(
                    filo.notDisturb,
                    filo.name + " " + application_context.resources.getString(R.string.islookingforyou),
                    alarmLookingFor,
                    filo.address.hashCode(),
                    null
                )

                val bundle = HashMap<String,String>()

                bundle.put("MAC_ADDRESS",filo!!.address)
                bundle.put("NAME",filo!!.name)
                bundle.put("CATEGORY",CategoryDrawable.code2category(filo!!.category))

                bundle.put("NOTDISTURB",(SettingPreference.getInstance().getNotDisturbPreference(application_context)).toString()+"")
                AppMetrics.getInstance(application_context).logComplexEvent(application_context.getString(R.string.phonering),bundle)
                SettingPreference.getInstance().savePhoneSound(application_context, true)

            }else{
                try {
                    sendNotification(
                        filo.notDisturb,
                        application_context.getString(R.string.device_name) + " " + application_context.resources.getString(
                            R.string.islookingforyou
                        ),
                        alarmLookingFor,
                        filo.address.hashCode(),
                        null
                    )
                    saveOnFirebase("Server called no name "+filo.address)
                    Log.i("FILONOTIFICA","LOOKGINFOR")

                    val bundle = HashMap<String,String>()
                    bundle.put("MAC_ADDRESS",filo!!.address)
                    bundle.put("NAME","not_found")
                    bundle.put("CATEGORY",CategoryDrawable.code2category(filo!!.category))
                    bundle.put("NOTDISTURB",(SettingPreference.getInstance().getNotDisturbPreference(application_context)).toString()+"")
                    AppMetrics.getInstance(application_context).logComplexEvent(application_context.getString(R.string.phonering),bundle)
                    SettingPreference.getInstance().savePhoneSound(application_context, true)
                }catch (e:NullPointerException){
                    Log.i("FILOMANAGER NOTIFICA",e.toString())
                }
            }
        }else{
            val f = Repository.getInstance(application_context).getFilo(address)
            if(f!=null) {
                try {
                    if (f!!.name != null) {
                        sendNotification(
                            f.notDisturb,
                            f.name + " " + application_context.resources.getString(R.string.islookingforyou),
                            alarmLookingFor,
                            f.address.hashCode(),
                            null
                        )
                        saveOnFirebase("Server called else " + f.name + " " + f.address)
                    }
                } catch (e: Exception) {
                    sendNotification(
                        0,
                        application_context.getString(R.string.device_name) + " " + application_context.resources.getString(
                            R.string.islookingforyou
                        ),
                        alarmLookingFor,
                        111,
                        null
                    )
                    Log.i("SERVER", "e!=null")
                    saveOnFirebase("Server called no find native_name " + address)
                }
            }
        }

    }

    /**
     * Each call builds a new server callback; initializeBleNewServer passes it to openGattServer.
     */
    fun createcallback(): BluetoothGattServerCallback {
        return FiloManagerGattServerCallback()
    }

    /**
     * Runs the reconnection routine on the coroutine's scope receiver from a main-thread
     * coroutine; reconnectAll always passes 0.
     */
    fun reconnection(number:Int) : Job = launch (UI){
        this.reconnection(number)
    }


    internal fun disconnectAll() {
        // Taken here too: Bluetooth can go off, or the watchdog fire, before start or bluetoothOn
        // has set the field.
        adapter = (appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if(filo_list!=null){
            // Reloads only when a list is already cached, so a never-loaded list leaves this
            // method with nothing to do.
            filo_list  = Repository.getInstance(application_context).getFiloBTDeviceByUser() as ArrayList<FiloBT>
        }

        if(filo_list!=null){
            for (bt in filo_list!!){
                // Only tags not already DISCONNECTED are handled, so a repeated call does not
                // notify or reposition them twice.
                if(bt.state_connection!=ConnectionState.DISCONNECTED) {
                    updateState(bt.address, ConnectionState.DISCONNECTED)
                    val filo = adapter.getRemoteDevice(bt.address)
                    if(devicesConnected.containsKey(filo)){
                        // Removes the map entry only; the client itself is neither disconnected
                        // nor closed here.
                        devicesConnected.remove(filo)
                        Timber.e("DEVICE CONNECTED svuoto lista "+devicesConnected.toString())
                    }

                    removeByList(devicesConnecting, filo)
                    addToList(devicesDisconnected,filo)
                    bt.setState_connection(ConnectionState.DISCONNECTED)
                    // Each tag that just went down triggers a position update, so its last
                    // location gets stored.
                    updateLastPosition(bt)
                }
            }
        }

    }

    /**
     * Asks the local server to connect to every cached tag with autoConnect true, so the system
     * keeps retrying in the background; filo_list and server must both be non-null.
     */
    private fun connectAll() {
        for (bt in filo_list!!){
            var device=adapter.getRemoteDevice(bt.address)
            server!!.connect(device,true)
        }
    }

    /**
     * Ensures the server exists, then starts reconnection if anything is pending, first copying
     * disconnected devices into the connecting list when that list is empty. With nothing pending
     * and the app in the foreground, it only refreshes positions.
     */
    private fun reconnectAll() {
        btoffbroadcastsend=false
        initializeBleNewServer()
        if(!devicesConnecting.isEmpty() ){
            reconnection(0)
        }else if(!devicesDisconnected.isEmpty()){
            for(i in devicesDisconnected.indices){
                val device = devicesDisconnected.get(i)
                addToList(devicesConnecting,device)
            }
            reconnection(0)
        }else{
            if(!FiloApp.getApplication().isInBackground){
                updateLastPosition(Filo())
            }
            Timber.e("Nessuno disconnesso")
        }

    }

    /**
     * Sends the line to the remote log only when FiloConfig.logOnFirebase is enabled.
     */
    fun saveOnFirebase(s: String) {
        if (FiloConfig.logOnFirebase) {
            FirebaseRepository.getInstance().logOnFirebase(s)
        }
    }

    /**
     * Logs the key and value joined by a single space, for example "STOP SERVICE".
     */
    fun sendOnFirebase(key: String, value: String) {
        saveOnFirebase(key + " " + value)
        val model = Build.MODEL.replace(" ", "").replace("/", "-")
        val date = SimpleDateFormat("dd-MM-yy/HH-mm-ss").format(Date(System.currentTimeMillis()))
    }

    /**
     * Delegates to NotificationHelper, passing the same id for both of the helper's id arguments.
     */
    fun sendNotification(not_disturb: Int, message: String, alarmsound: Uri?, id: Int, action: Intent?) {
        val helper = NotificationHelper(application_context)
        helper.sendNotification(application_context, message, id, action, id, alarmsound)
    }

    /**
     * Starts an asynchronous read of one known characteristic: battery level comes from the
     * battery service, while the serial number and both software-revision variants come from
     * SERIAL_NUMBER_SERVICE. Results arrive in the GATT client callback. A tag with no open client
     * or without the service throws inside the try, so such a call does nothing.
     */
    fun read(f:FiloBT,uuid: UUID) {
        try {
            val bluetoothManager =
                appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            val device = bluetoothAdapter.getRemoteDevice(f.address)
            if (device != null) {
                if (uuid.equals(BleUUID.Characteristic.BATTERY_LEVEL)) {
                    val characteristic = devicesConnected.get(device)!!
                        .getService(BleUUID.Service.BATTERY_SERVICE)
                        .getCharacteristic(uuid)
                    devicesConnected.get(device)!!.readCharacteristic(characteristic)
                    Log.i("FILOMANAGER", "reading Battery")
                }
                if (uuid.equals(BleUUID.Characteristic.SERIAL_NUMBER_STRING)) {
                    val characteristic = devicesConnected.get(device)!!
                        .getService(BleUUID.Service.SERIAL_NUMBER_SERVICE)
                        .getCharacteristic(uuid)
                    devicesConnected.get(device)!!.readCharacteristic(characteristic)
                    Log.i("FILOMANAGER", "reading serial number")
                }
                if (uuid.equals(BleUUID.Characteristic.SOFTWARE_REVISION_STRING)) {
                    val characteristic = devicesConnected.get(device)!!
                        .getService(BleUUID.Service.SERIAL_NUMBER_SERVICE)
                        .getCharacteristic(uuid)
                    devicesConnected.get(device)!!.readCharacteristic(characteristic)
                    Log.i("FILOMANAGER", "reading fw  FILOCLASSIC")
                }
                if (uuid.equals(BleUUID.Characteristic.SOFTWARE_REVISION_STRING_FILOTAG)) {
                    val characteristic = devicesConnected.get(device)!!
                        .getService(BleUUID.Service.SERIAL_NUMBER_SERVICE)
                        .getCharacteristic(uuid)
                    devicesConnected.get(device)!!.readCharacteristic(characteristic)
                    Log.i("FILOMANAGER", "reading firmware")
                }
            }
        }catch (e:Exception){
        }

    }
    /**
     * Formats each byte as two upper-case hex digits, with negative bytes taken as unsigned; for
     * example [10, -1] gives "0AFF".
     */
    fun byte2hex(bytes: ByteArray): String {
        val sb = StringBuilder()
        for (b in bytes) {
            sb.append(String.format("%02X",b))
        }
        return sb.toString()

    }

    @Throws(RemoteException::class)
    fun readedBattery(f: FiloBT,value: Int) {
        f.setBattery_level(value)
        if(readCallback!=null)
        {
            readCallback!!.result(f,"BATTERY",true)
        }
        Log.i("FILOMANAGER"," READEDBATTERY")

    }


    /**
     * Always sends the new state to statusCallback, but writes it to the Repository only when it
     * is not CONNECTING and differs from the stored value. For example, CONNECTING reaches the UI
     * but is never stored, and a second DISCONNECTED for an already stored DISCONNECTED tag is not
     * written again.
     */
    fun updateState(address :String ?, state_connected: Int) {
        Log.i("FILOMANAGER","AGGIORNO STATE")
        var bt = FiloBT()
        bt.address=address
        bt.state_connection=state_connected
        try {
            if(statusCallback!=null) {
                Log.i("FILOMANGER","MANDO CALLBACK STATUS")
                statusCallback!!.connection_state(bt,state_connected)

            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }

        var filo  = Repository.getInstance(application_context).getFilo(address)
        if(state_connected!=ConnectionState.CONNECTING) {
            if (filo!= null&&filo!!.state_connection != state_connected) {
                Repository.getInstance(application_context).updateStateConnection(bt)

            }
        }else{
            Log.i("FILOMANAGER","STATUS NON CAMBIATO")
        }
    }
    /**
     * Calls the hidden removeBond method by reflection; any failure, such as the method being
     * absent, is only logged.
     */
    fun unpair(device:BluetoothDevice) {
        Timber.e("UNPAIR")
        try {
            val m = device.javaClass.getMethod("removeBond")
            m.invoke(device)
        } catch (e: Exception) {
            Timber.e("ERRORE " + e.toString())
        }

    }

    /**
     * Uses the cached fix when it is under 30 s old and more accurate than 50 m; otherwise it
     * waits for a new fix through FiloManagerLastPositionListener. For example, a 20 s old fix at
     * 12 m is used at once, while a 45 s old fix leads to waiting.
     */
    fun updateLastPosition(filoBT: FiloBT) {
        val currentPosition = CurrentPosition.getInstance(application_context)
        val last_location =
            currentPosition.position
        Log.i("EVENT_UPDATE","BKG Devo aggiornare la posizione")

        if (last_location!=null&&System.currentTimeMillis() - last_location!!.time < 30000 && currentPosition.position.accuracy < 50) {
            updatePositionOnView(filoBT,last_location)
             Log.i("EVENT_UPDATE","BKG Aggiorno il repository con la posizione corrente")

        }else{
                LocationServiceHighAccuracy.getInstance(application_context).setChangeLocationListener(FiloManagerLastPositionListener(filoBT))
        }
    }

    /**
     * Copies the fix into a FiloLocation and takes one of two paths. A tag with an address is
     * pushed to the view and stored. With no address, the path runs only when filo_list is already
     * cached, and it updates and stores every INITIALIZED tag.
     */
    fun updatePositionOnView(filoBT: FiloBT,last_location : Location) {
        val loc = FiloLocation()
        loc.latitude=last_location.latitude
        loc.longitude=last_location.longitude
        loc.accuracy=last_location.accuracy
        loc.time=last_location.time

        if(filoBT.address!=null&&filoBT.address.length>0){
            if(statusCallback!=null) {
                try {
                    Log.i("EVENT_UPDATE","BKG Aggiorno la view con la nuova posizione")
                    statusCallback!!.update_position(filoBT, loc)

                } catch (ignored: RemoteException) {
                    ignored.printStackTrace()
                }
            }

            // Stores the position for the device that changed and for every device still connected
            // or initialized, with the states stored now (a device that just dropped is no longer
            // initialized), as the general update below does.
            filo_list = Repository.getInstance(application_context).getFiloBTDeviceByUser() as ArrayList<FiloBT>?
            for (f in filo_list!!){
                //Aggiorno su disco la posizione del filo che si è disconnesso
                if (f.address.equals(filoBT.address)){
                    // The tag that changed is stored whatever its current state.
                    Repository.getInstance(application_context).updateFiloLastPosition(f, last_location)
                }
                // aggiorno le posizioni degli altri filo ancora connessi
                if((f.state_connection==ConnectionState.CONNECTED||f.state_connection==ConnectionState.INITIALIZED) && f.address != filoBT.address){
                    Repository.getInstance(application_context).updateFiloLastPosition(f, last_location)
                }
            }
            Log.i("EVENT_UPDATE","BKG Aggiorno il repository con la nuova posizione")
        }else {
            if (filo_list != null) {
                // Reloaded from the Repository so the states checked below are the stored ones.
                filo_list = Repository.getInstance(application_context).getFiloBTDeviceByUser() as ArrayList<FiloBT>?
                if (filo_list == null) {
                    return
                }
                for (f in filo_list!!) {
                    if (f.state_connection == ConnectionState.INITIALIZED) {
                        if (statusCallback != null) {
                            try {

                                statusCallback!!.update_position(f, loc)

                            } catch (ignored: RemoteException) {
                                ignored.printStackTrace()
                            }
                        }
                        Repository.getInstance(application_context).updateFiloLastPosition(f, last_location)
                    }
                }
            }
        }
    }


    /**
     * Ignores the accuracy flag and takes the general path through a new Filo.
     */
    fun updatePosition(location : Location,high : Boolean) {
        updatePositionOnView(Filo(),location)
    }

    /**
     * Launches a main-thread coroutine that runs the comfort-zone routine through the coroutine's
     * scope receiver.
     */
    fun scheduleComfortZoneNotification(filo: Filo) {
        launch (UI){
            this.scheduleComfortZoneNotification(filo)
        }
    }

    /**
     * Starts a scan aimed at a single address through the shared scanner.
     */
    fun scan10second(address:String){
        Log.i("INIZIO_SCAN","10 secondi "+address)

        scanBleDevice.registerAddress(address)
    }

    /**
     * Stops the scan, counts the result, and reports success only when the device is the one being
     * paired and this is the first result since scanDevice2. For example, a second matching result
     * makes counter 2, and no callback is sent.
     */
    fun pairOK(device: BluetoothDevice?) {
        try {
            scanBleDevice.unregister()
        }catch (E:Exception){
            Timber.e("non faccio unregister")
        }
        Timber.e("PAIROK")
        counter+=1
        Timber.e ( "PAIROK "+addressPaired +" "+device!!.address)
        if(addressPaired.equals(device!!.address)) {
            Timber.d("DEVICE TO PAIR")
            filo2Pairing!!.state_connection = ConnectionState.INITIALIZED
            if(pairCallback != null&&counter==1){
                pairCallback!!.onPairingSuccess(filo2Pairing!!)
            }
        }else{
            Timber.e("PAIRCALLBACK E' NULL!")
        }
        Timber.e(" QUI "+pairCallback)
    }

    /**
     * Stops the scan and reports failure with reason "NOK" and the device address when both the
     * callback and the device are present; a RemoteException clears filofinded.
     */
    fun pairNOK( device: BluetoothDevice?) {
        Timber.e("PAIR NON OK")
        try {
            scanBleDevice.unregister()
        }catch (E:Exception){
            Timber.e("non faccio unregister")
        }
        try{
            if(pairCallback!=null&&device!=null) {
                pairCallback!!.onPairingFailure("NOK", device!!.address)
            }
        }catch (e:RemoteException){
            Log.i("SCAN:TEST","TROVANULLO")

            e.printStackTrace()
            filofinded = false
        }
    }

    /**
     * Calls the hidden refresh method by reflection to clear the cached services; it returns false
     * when the call fails.
     */
    fun refreshDeviceCache(gatt:BluetoothGatt): Boolean {
        try {
            val localMethod =
                gatt.javaClass.getMethod("refresh")
            if (localMethod != null) {
                return localMethod.invoke(gatt) as Boolean
            }
        } catch (localException: Exception) {
            Log.e("REFRESH","An exception occured while refreshing device")
        }

        return false
    }


    /**
     * Calls the private unregisterApp method by reflection after making it accessible; failures
     * are only logged.
     */
    public fun unregisterGatt(gatt:BluetoothGatt) {
        try {

            val unregisterApp = gatt.javaClass.getDeclaredMethod("unregisterApp")
            unregisterApp.isAccessible = true
            unregisterApp.invoke(gatt)
        } catch (ex: Exception) {
            Log.e("REFRESH","An exception occured while refreshing device")
        }

    }
    private fun sendBroadcast(){

    }
}
