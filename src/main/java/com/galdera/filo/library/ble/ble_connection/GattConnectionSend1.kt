package com.galdera.filo.library.ble.ble_connection

import kotlinx.coroutines.experimental.channels.SendChannel

internal class GattConnectionSend1(private val channel: SendChannel<GattConnection.GattResponse>,
                                   private val response: GattConnection.GattResponse) {
    /**
     * Suspends while the channel is full, so responses are delivered in the order sent.
     */
    suspend operator fun invoke() {
        this.channel.send(response)
    }

}
