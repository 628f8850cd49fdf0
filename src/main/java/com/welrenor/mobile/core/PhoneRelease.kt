package com.welrenor.mobile.core

data class PhoneRelease(val version: String, val code: Int, val sha256: String, val url: String)
