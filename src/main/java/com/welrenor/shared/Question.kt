package com.welrenor.shared

enum class Question(val key: String, val title: String, val min: Int, val max: Int, val labels: List<String>) {
    MOOD("mood", "心情", 1, 5, listOf("很差", "较差", "一般", "较好", "很好")),
}
