package com.galdera.filo.library.ble.ble_scan

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import com.galdera.filo.library.model.FiloBT

/** Set once a scan has found the tag it looks for; register() clears it. */
var filofinded = false
var filo2finded: FiloBT? = null
var counter = 0
var filters: List<ScanFilter> = ArrayList()
var scanSettings: ScanSettings? = null

/** Advertised names of the two kinds of tag. */
val FILO = "FILO"
val FILOTAG = "FILO-TAG"
