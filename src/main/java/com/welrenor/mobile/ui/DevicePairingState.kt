package com.welrenor.mobile.ui

object DevicePairingState {
    fun browserReturnCode(link: String, scheme: String): String? = TODO()
}
