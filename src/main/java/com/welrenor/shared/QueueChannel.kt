package com.welrenor.shared

/// Outbox channels: answers to self-report questions, and the apps InputService saw come to the front.
enum class QueueChannel { SELF_REPORT, APP_SWITCH }
