package com.welrenor.mobile.core

/// Where one build keeps its account: a trial installed beside the full app must never share its
/// preferences, key or ledgers, so every name carries the build's scope.
class AccountStorageScope(inPlaceTrial: Boolean, trial: Boolean) {
    private val suffix = if (trial && !inPlaceTrial) "_trial" else ""
    val prefsName = "welrenor_config$suffix"
    val keyAlias = "welrenor_token_key$suffix"
    val legacyPartition = "legacy$suffix"
    val unboundPartition = "unbound$suffix"
    fun storageUrl(baseUrl: String) = baseUrl.trimEnd('/') + if (suffix.isEmpty()) "" else "#trial"
}
