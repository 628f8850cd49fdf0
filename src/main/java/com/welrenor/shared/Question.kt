package com.welrenor.shared

enum class Question(val key: String, val title: String, val min: Int, val max: Int, val labels: List<String>) {
    MOOD("mood", "心情", 1, 5, listOf("很差", "较差", "一般", "较好", "很好")),
    ENERGY("energy", "精力", 1, 5, listOf("很低", "较低", "一般", "较高", "很高")),
    STRESS("stress", "压力", 1, 5, listOf("很小", "较小", "一般", "较大", "很大")),
}
