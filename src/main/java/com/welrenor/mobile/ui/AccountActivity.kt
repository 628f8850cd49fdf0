package com.welrenor.mobile.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.*
import com.welrenor.mobile.BuildConfig
import com.welrenor.mobile.PhoneApp
import com.welrenor.mobile.ui.ChartHapticsSettings.Preference
import java.util.concurrent.Executors
import org.json.JSONObject

class AccountActivity : Activity() {
    private val app by lazy { PhoneApp.of(this) }
    private val store by lazy { app.configStore }
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var list: LinearLayout
    private lateinit var note: TextView
    private val saved: (Any?) -> Unit = { note.text = "已保存" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 96, 48, 48) }
        setContentView(ScrollView(this).apply { addView(list) })
        when (intent.getStringExtra("open_section")) {
            "pair" -> pair()
            "devices" -> devices()
            "model" -> model()
            else -> if (store.load() == null) pair() else account()
        }
    }

    override fun onDestroy() {
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun pair() {
        section("连接本机")
        button("登录账号") { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("${store.baseUrl()}/signin?return=welrenor-trial://pair"))) }
        val code = field("配对码", intent.getStringExtra("device_pairing_code"))
        val consent = switch("允许收集本机数据", false)
        button("确认连接") {
            val value = code.text.toString().trim()
            if (value.isEmpty()) note.text = "请输入配对码" else io({
                store.enroll(app.http.json("POST", "${store.baseUrl()}/api/pairing/exchange",
                    JSONObject().put("code", value).put("installation_id", store.installationId())), consent.isChecked)
            }) { account() }
        }
        val address = field("服务地址", store.baseUrl())
        val device = field("设备编号", store.deviceId()?.toString())
        val token = field("设备令牌（留空不变）", null)
        button("保存连接") {
            val id = device.text.toString().toLongOrNull()
            io({ store.save(address.text.toString(), requireNotNull(id) { "设备编号无效" }, token.text.toString()) }) { account() }
        }
    }

    private fun devices() {
        section("我的设备")
        io({ app.http.json("GET", "${store.baseUrl()}/api/account/devices", null, accessToken()).getJSONArray("devices") }) { devices ->
            for (i in 0 until devices.length()) devices.getJSONObject(i).getLong("id").let { text("设备 $it" + if (it == store.deviceId()) "（本机）" else "") }
        }
    }

    private fun model() {
        section("模型连接")
        val state = text("")
        val show = { m: JSONObject -> state.text = if (m.optBoolean("connected")) "已连接，密钥尾号 ${m.getString("key_hint")}" else "未连接模型" }
        val url = "${store.baseUrl()}/api/agent/model"
        io({ app.http.json("GET", url, null, accessToken()) }, show)
        val key = field("模型密钥", null)
        button("保存模型密钥") {
            val body = JSONObject().put("api_key", key.text.toString())
            io({ app.http.json("POST", url, body, accessToken()) }) { saved(show(it)) }
        }
    }

    private fun account() {
        section("账号")
        // Sign-out clears only the account this section was shown for.
        val opened = store.partition()
        text(store.email()?.let { "账号：$it" } ?: "本机已连接（设备 ${store.deviceId()}）")
        switch("允许收集本机数据", store.canCollect()).setOnCheckedChangeListener { _, on -> io({ store.setCollectionConsent(on) }, saved) }
        switch("详细日志", store.verbose()).setOnCheckedChangeListener { _, on -> io({ store.setVerbose(on) }, saved) }
        val haptics = ChartHapticsSettings(this)
        val current = haptics.load()
        fun haptic(change: (Preference) -> Preference) = io({ haptics.save(change(haptics.load())) }, saved)
        switch("图表触感", current.enabled).setOnCheckedChangeListener { _, on -> haptic { Preference(on, it.intervalMs, it.strength) } }
        val group = RadioGroup(this).also(list::addView)
        for ((strength, label) in ChartHapticsSettings.STRENGTHS.zip(listOf("轻", "标准", "强"))) group.addView(RadioButton(this).apply {
            text = "触感强度：$label"
            isChecked = strength == current.strength
            setOnCheckedChangeListener { _, on -> if (on) haptic { Preference(it.enabled, it.intervalMs, strength) } }
        })
        val interval = field("刻度间隔（毫秒）", current.intervalMs.toString())
        button("保存刻度间隔") {
            val ms = interval.text.toString().toLongOrNull() ?: 0L
            haptic { Preference(it.enabled, ms, it.strength) }
        }
        button("App 版本 ${BuildConfig.VERSION_NAME}") { startActivity(AppUpdateActivity.intent(this)) }
        button("退出登录") { io({ store.clearAccount(opened) }) { pair() } }
    }

    private fun accessToken() = AccountProfileClient(store, app.http).accessToken()

    private fun <T> io(work: () -> T, done: (T) -> Unit) {
        note.text = ""
        worker.execute {
            val result = runCatching(work)
            runOnUiThread {
                if (!isDestroyed) result.fold(done) { e ->
                    note.text = e.message.takeIf { e is IllegalStateException || e is IllegalArgumentException } ?: "操作失败，请重试"
                }
            }
        }
    }

    private fun section(title: String) {
        list.removeAllViews()
        text(title).textSize = 22f
        note = text("")
    }

    private fun text(value: String) = TextView(this).apply { text = value }.also(list::addView)

    private fun field(hint: String, value: String?) =
        EditText(this).apply { this.hint = hint; setText(value.orEmpty()) }.also(list::addView)

    private fun button(label: String, click: () -> Unit) =
        list.addView(Button(this).apply { text = label; setOnClickListener { click() } })

    private fun switch(label: String, checked: Boolean) = Switch(this).apply { text = label; isChecked = checked }.also(list::addView)
}
