// Stand-in for ML Kit's Barcode of Play services' code scanner (a host program):
// only what MainActivity uses. See GmsBarcodeScanning.kt.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
