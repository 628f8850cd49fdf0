/*
 * Keeps pairing data, an encrypted device token and an encrypted account session in one private
 * SharedPreferences file named by AccountStorageScope, and locks every public method except
 * storageUrl on the instance monitor. Pairing is written by save or enroll. load then combines the
 * fixed base URL, the stored device id and the decrypted token, and canCollect and partition build
 * on load. Both secrets go through encrypt and decrypt with a single Keystore AES-GCM key under
 * scope.keyAlias, created on first use and stored as a Base64 IV plus Base64 ciphertext pair.
 */
package com.welrenor.mobile.platform

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import com.welrenor.mobile.core.AccountStorageScope
import com.welrenor.shared.Log
import com.welrenor.shared.ServerConfig

import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

/// 持久化配置与账号会话到 SharedPreferences；token 与会话用 Android Keystore AES-GCM 加密
/// （密文 Base64 入 prefs，IV 单独存）。verbose_log 默认 true。
class ConfigStore(context: Context, private val log: Log? = null) {

    /**
     * Supplies the prefs file name, key alias, storage URL and fallback partitions used below; the
     * two boolean arguments are passed through unchanged.
     */
    private val scope = AccountStorageScope(false, true)
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(scope.prefsName, Context.MODE_PRIVATE)

    /// token 解密缓存：缓存密文 → 缓存明文作成功命中；解密异常只决定 token=null、不缓存；
    /// 同一密文最多告警一次。
    private var cachedCt: String? = null
    private var cachedToken: String? = null
    private var warnedCt: String? = null

    /// 已配对（deviceId 与 token 俱在）时返回配置，否则 null。
    @Synchronized fun load(): ServerConfig? {
        // A stored device id of 0 still counts as paired, because presence is checked with
        // contains rather than by value.
        val id = deviceId() ?: return null
        val token = readToken() ?: return null
        return ServerConfig(baseUrl(), id, token)
    }

    /// 保存配对信息；token 先完成加密、再一次提交全部字段。加密或提交失败时抛出。
    @Synchronized fun save(baseUrl: String, deviceId: Long, token: String?) {
        if (baseUrl.trimEnd('/') != DEFAULT_BASE_URL)
            throw IllegalStateException("应用使用固定服务地址")
        // A null, empty or whitespace-only token gives null here, so no token keys are written and
        // any previously stored token stays in place.
        val plain = token?.trim()?.takeIf { it.isNotEmpty() }
        val enc = plain?.let {
            encryptWithRetry(it) ?: throw IllegalStateException("token encryption failed")
        }
        val editor = prefs.edit()
            .putString(K_BASE_URL, baseUrl.trim())
            .putLong(K_DEVICE_ID, deviceId)
        // The IV and ciphertext go into the same commit as the other fields, so they cannot be
        // left from different encryptions.
        if (enc != null) editor.putString(K_TOKEN_IV, enc.first).putString(K_TOKEN_CT, enc.second)
        if (!editor.commit()) throw IllegalStateException("config commit failed")
        // The cache is filled only after a successful commit, so it never points at ciphertext
        // that was not persisted.
        if (enc != null && plain != null) {
            cachedCt = enc.second
            cachedToken = plain
        }
    }

    /// 服务基址固定为常量，不读取 SharedPreferences 中的值。
    @Synchronized fun baseUrl(): String = DEFAULT_BASE_URL

    /**
     * Not synchronized itself; the default argument calls the synchronized baseUrl().
     */
    fun storageUrl(baseUrl: String = baseUrl()) = scope.storageUrl(baseUrl)

    @Synchronized fun deviceId(): Long? =
        if (prefs.contains(K_DEVICE_ID)) prefs.getLong(K_DEVICE_ID, 0L) else null

    /**
     * Goes through readToken, so a cache miss costs a Keystore decryption.
     */
    @Synchronized fun hasToken(): Boolean = readToken() != null

    /// 详细日志开关：默认开。
    @Synchronized fun verbose(): Boolean = prefs.getBoolean(K_VERBOSE, true)

    /// 持久化详细日志开关并立即提交；commit 失败时抛出。
    @Synchronized fun setVerbose(on: Boolean) {
        if (!prefs.edit().putBoolean(K_VERBOSE, on).commit()) {
            throw IllegalStateException("verbose log commit failed")
        }
    }

    /// 已配对且同意收集时才可收集；未记录 user_id 时默认视为同意。
    @Synchronized fun canCollect(): Boolean =
        load() != null &&
            prefs.getBoolean(K_COLLECTION_CONSENT, !prefs.contains(K_USER_ID))

    @Synchronized fun setCollectionConsent(enabled: Boolean) {
        check(prefs.edit().putBoolean(K_COLLECTION_CONSENT, enabled).commit())
    }

    @Synchronized fun userId(): String? = prefs.getString(K_USER_ID, null)
    @Synchronized fun email(): String? = prefs.getString(K_EMAIL, null)
    /**
     * Created lazily on first call and persisted; clearAccount does not remove it, so it survives
     * sign-out.
     */
    @Synchronized fun installationId(): String = prefs.getString(K_INSTALLATION_ID, null) ?: run {
        val v = UUID.randomUUID().toString()
        check(prefs.edit().putString(K_INSTALLATION_ID, v).commit())
        v
    }
    @Synchronized fun partition(): String {
        userId()?.let { u ->
            val raw = "$u:${deviceId()}:${storageUrl()}"
            // SHA-256 gives 32 bytes, or 64 hex chars; take(32) keeps the first 16 bytes as the
            // partition name.
            return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
                .joinToString("") { "%02x".format(it) }.take(32)
        }
        // Without a user id, a paired store gets the legacy partition and an unpaired one gets the
        // unbound partition.
        return if (load() != null) scope.legacyPartition else scope.unboundPartition
    }
    @Synchronized fun refreshToken(): String? {
        val iv = prefs.getString(K_SESSION_IV, null) ?: return null
        val ct = prefs.getString(K_SESSION_CT, null) ?: return null
        // A missing JSON field or a failed decryption both collapse to null through runCatching.
        return runCatching {
            JSONObject(decrypt(iv, ct)).getString("refresh_token")
        }.getOrNull()
    }
    @Synchronized fun accessToken(): String? {
        val iv = prefs.getString(K_SESSION_IV, null) ?: return null
        val ct = prefs.getString(K_SESSION_CT, null) ?: return null
        return runCatching {
            JSONObject(decrypt(iv, ct))
                .takeIf { it.optLong("expires_at", 0) > System.currentTimeMillis() + 30_000 }?.getString("access_token")
        }.getOrNull()
    }
    @Synchronized fun updateSession(value: JSONObject) {
        // Rejects a session for a different user or device. When no user_id is stored, userId() is
        // null and never equals the response id, so this throws.
        if (!(value.getJSONObject("user")["id"].toString() == userId() &&
            value.getJSONObject("device").getLong("id") == deviceId()))
            throw IllegalStateException("账号已切换，请重试")
        val save = JSONObject().put("refresh_token", value.getString("refresh_token"))
            .put("access_token", value.getString("access_token"))
            .put("expires_at", System.currentTimeMillis() + value.optLong("expires_in", 900) * 1000).toString()
        // Plain encrypt without a retry, so a Keystore failure propagates and the old session
        // stays stored.
        val s = encrypt(save)
        check(prefs.edit().putString(K_SESSION_IV, s.first).putString(K_SESSION_CT, s.second).commit())
    }

    @Synchronized fun enroll(value: JSONObject, consent: Boolean) {
        val token = value.getString("device_token")
        val user = value.getJSONObject("user")
        val device = value.getJSONObject("device")
        // Every field is read and both values are encrypted before the editor opens, so a missing
        // field or encryption error throws with nothing written.
        val t = encrypt(token)
        val save = JSONObject().put("refresh_token", value.getString("refresh_token"))
            .put("access_token", value.getString("access_token"))
            .put("expires_at", System.currentTimeMillis() + value.optLong("expires_in", 900) * 1000).toString()
        val s = encrypt(save)
        check(prefs.edit().putString(K_BASE_URL, DEFAULT_BASE_URL).putLong(K_DEVICE_ID, device.getLong("id"))
            .putString(K_TOKEN_IV, t.first).putString(K_TOKEN_CT, t.second)
            .putString(K_USER_ID, user["id"].toString()).putString(K_EMAIL, user.getString("email"))
            .putBoolean(K_COLLECTION_CONSENT, consent).putString(K_SESSION_IV, s.first).putString(K_SESSION_CT, s.second).commit())
        // Set after the commit so the next readToken skips decryption.
        cachedCt = t.second; cachedToken = token
    }

    @Synchronized fun clearAccount(expectedPartition: String? = null) {
        // partition() is compared before removal, since removing user_id and device_id changes
        // what it returns.
        if (expectedPartition != null && expectedPartition != partition())
            throw IllegalStateException("账号已切换，请重新打开退出页面")
        // Consent is stored as false rather than removed. Otherwise the missing user_id would make
        // canCollect default to true.
        check(prefs.edit().remove(K_BASE_URL).remove(K_DEVICE_ID).remove(K_TOKEN_IV).remove(K_TOKEN_CT)
            .remove(K_USER_ID).remove(K_EMAIL).remove(K_SESSION_IV).remove(K_SESSION_CT)
            .putBoolean(K_COLLECTION_CONSENT, false).commit())
        cachedCt = null; cachedToken = null
    }

    // ── token 加解密（Keystore AES-GCM）──
    private fun readToken(): String? {
        val iv = prefs.getString(K_TOKEN_IV, null) ?: return null
        val ct = prefs.getString(K_TOKEN_CT, null) ?: return null
        // A cache hit is keyed only on the ciphertext string and avoids any Keystore access.
        if (ct == cachedCt) return cachedToken
        return try {
            // Only successes are cached, so a failing ciphertext is decrypted again on every call.
            decrypt(iv, ct).also { cachedCt = ct; cachedToken = it }
        } catch (e: Exception) {
            // 解密失败视为未设置；同一密文只告警一次
            if (warnedCt != ct) {
                warnedCt = ct
                log?.warn("token cannot be decrypted, treated as not set", e)
            }
            null
        }
    }

    private fun secretKey(): SecretKey {
        // AndroidKeyStore must be loaded with null before lookups.
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (ks.getKey(scope.keyAlias, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(
                scope.keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        // Generation happens inside the Keystore under scope.keyAlias, so later calls find and
        // reuse this key.
        return gen.generateKey()
    }

    private fun encrypt(plain: String): Pair<String, String> {
        val cipher = Cipher.getInstance(TRANSFORM)
        // No IV is supplied; the cipher creates a random one, which is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(cipher.iv, Base64.NO_WRAP) to Base64.encodeToString(ct, Base64.NO_WRAP)
    }

    /// 加密失败时删掉同 alias 密钥重建后再试，二次失败返回 null。
    private fun encryptWithRetry(plain: String): Pair<String, String>? = try {
        encrypt(plain)
    } catch (e: Exception) {
        log?.warn("token encryption failed, recreating key", e)
        try {
            // After the alias is deleted, the next secretKey() generates a new key, and
            // ciphertexts from the old key, such as the session, then fail to decrypt and read as
            // null.
            KeyStore.getInstance(KEYSTORE).apply { load(null) }
                .let { ks -> if (ks.containsAlias(scope.keyAlias)) ks.deleteEntry(scope.keyAlias) }
            encrypt(plain)
        } catch (e2: Exception) {
            log?.warn("token encryption failed again", e2)
            null
        }
    }

    private fun decrypt(ivB64: String, ctB64: String): String {
        val iv = Base64.decode(ivB64, Base64.NO_WRAP)
        val ct = Base64.decode(ctB64, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORM)
        // The tag length must match the one used at encryption. A wrong key or altered data makes
        // doFinal throw, which callers turn into null.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(ct).toString(Charsets.UTF_8)
    }

    companion object {
        private const val K_BASE_URL = "base_url"
        private const val K_DEVICE_ID = "device_id"
        private const val K_TOKEN_IV = "token_iv"
        private const val K_TOKEN_CT = "token_ct"
        private const val K_VERBOSE = "verbose_log"
        private const val K_COLLECTION_CONSENT = "collection_consent"
        private const val K_USER_ID = "user_id"
        private const val K_EMAIL = "email"
        private const val K_INSTALLATION_ID = "installation_id"
        private const val K_SESSION_IV = "session_iv"
        private const val K_SESSION_CT = "session_ct"
        private const val KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORM = "AES/GCM/NoPadding"
        private const val GCM_TAG_BITS = 128
        /**
         * The only address save accepts and the only one baseUrl() returns.
         */
        const val DEFAULT_BASE_URL = "https://app.service.example"
    }
}
