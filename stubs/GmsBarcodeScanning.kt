// Stand-in for Play services' code scanner (a host program with the camera): the text seen
// comes from the `scan` system property; without it the scan fails, as with no scanner.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScannerOptions {
    class Builder {
        fun setBarcodeFormats(format: Int, vararg more: Int) = this
        fun build() = GmsBarcodeScannerOptions()
    }
}

class GmsBarcodeScanner {
    fun startScan(): Task<Barcode> = System.getProperty("scan")
        ?.let { Tasks.forResult(Barcode(it)) } ?: Tasks.forException(IllegalStateException("no scanner"))
}

object GmsBarcodeScanning {
    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner()
}
