package com.welrenor.mobile.ui

import android.net.Uri

object DevicePairingState {
    /// An empty code is still returned, so that the account screen says why it refuses it.
    fun browserReturnCode(link: String, scheme: String): String? = Uri.parse(link)
        .takeIf { it.scheme == scheme && it.host == "pair" && it.path.isNullOrEmpty() }?.getQueryParameter("code")
}
