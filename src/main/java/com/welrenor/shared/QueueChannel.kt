package com.welrenor.shared

enum class QueueChannel { SELF_REPORT, APP_SWITCH }
