package com.welrenor.mobile.ui

import android.net.Uri

object DevicePairingState {
    /// An empty code is still returned, so the account screen can say why it is refused.
    fun browserReturnCode(link: String, scheme: String): String? {
        val uri = Uri.parse(link)
        if (uri.scheme != scheme || uri.host != "pair" || !uri.path.isNullOrEmpty()) return null
        return uri.getQueryParameter("code")
    }
}
