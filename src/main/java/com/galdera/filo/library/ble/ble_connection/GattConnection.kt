package com.galdera.filo.library.ble.ble_connection

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.galdera.filo.activity.login.helper.UserUtility
import com.galdera.filo.library.ble.FiloManager
import com.galdera.filo.library.receiver.FiloRingCharacteristic
import kotlinx.coroutines.experimental.Unconfined
import kotlinx.coroutines.experimental.channels.Channel
import kotlinx.coroutines.experimental.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.experimental.channels.SendChannel
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withTimeout
import splitties.init.appCtx

/**
 * Zero is the GATT success status code.
 */
private const val STATUS_SUCCESS = 0

/**
 * Same as GattHelpers' deviceFor(String), called on the address.
 */
fun String.deviceFor(): BluetoothDevice = deviceFor(this)

/**
 * A GATT client link to [device]. Its [GattConnectionCallback] hands the results on through
 * channels that never make it wait.
 */
class GattConnection(private val device: BluetoothDevice) {
    /** In pairing the tag's key is read and checked before it is written. */
    var pairing = false
    var callback: GattConnectionCallback? = null

    /** A state change with its new state. */
    val stateChangeChannel = ConflatedBroadcastChannel<Pair<StateChange, Int>>()
    /** Error status codes, such as 257. */
    val errorChannel = ConflatedBroadcastChannel<Int>()
    val ringcharacteristic = ConflatedBroadcastChannel<FiloRingCharacteristic>()

    val servicesDiscoveryChannel = Channel<GattResponse>(Channel.UNLIMITED)
    val readChannel = Channel<GattResponse>(Channel.UNLIMITED)
    val reliableWriteChannel = Channel<GattResponse>(Channel.UNLIMITED)
    val readDescChannel = Channel<GattResponse>(Channel.UNLIMITED)
    val writeDescChannel = Channel<GattResponse>(Channel.UNLIMITED)
    val mtuChannel = Channel<GattResponse>(Channel.UNLIMITED)
    val phyReadChannel = Channel<GattResponse>(Channel.UNLIMITED)
    val characteristicChangedChannel = Channel<BluetoothGattCharacteristic>(Channel.UNLIMITED)

    /**
     * Connects and suspends until the services are discovered; throws
     * TimeoutCancellationException after 20 s, or ConnectionClosedException once the link is closed.
     */
    suspend fun connect() {
        val gattCallback = GattConnectionCallback(this)
        callback = gattCallback
        device.connectGatt(appCtx, false, gattCallback)
        withTimeout(20000) { servicesDiscoveryChannel.receive() }
    }

    fun send(channel: SendChannel<GattResponse>, value: Any?, status: Int) {
        launch(Unconfined) { sendResponse(channel, GattResponse(value, status)) }
    }

    /**
     * Suspends while the channel is full, so responses are delivered in the order sent.
     */
    private suspend fun sendResponse(channel: SendChannel<GattResponse>, response: GattResponse) {
        channel.send(response)
    }

    /**
     * Writes the user's key to the tag's key characteristic, which claims the tag for the user.
     */
    fun writeKey(gatt: BluetoothGatt, key: BluetoothGattCharacteristic?) {
        if (key == null) return
        key.value = UserUtility(FiloManager.application_context).key.toByteArray()
        gatt.writeCharacteristic(key)
    }

    /**
     * The tag's key is the user's own, or the tag is unclaimed: its key is empty or all zero bytes.
     */
    fun check_key(tagKey: ByteArray, userKey: ByteArray) = tagKey.all { it == 0.toByte() } || tagKey.contentEquals(userKey)

    /**
     * Closes the GATT client and the channels; whoever waits on them gets ConnectionClosedException.
     */
    fun closeConnection(gatt: BluetoothGatt) {
        gatt.close()
        listOf(stateChangeChannel, errorChannel, ringcharacteristic, servicesDiscoveryChannel).forEach { it.close(ConnectionClosedException()) }
    }

    class GattResponse(val value: Any?, val status: Int)

    class Phy(val txPhy: Int, val rxPhy: Int)

    class StateChange(val device: BluetoothDevice, val status: Int)
}
