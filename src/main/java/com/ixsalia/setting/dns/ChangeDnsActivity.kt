/*
 * Screen for managing custom DNS servers. It loads the saved list and the active server from
 * DnsSettings, shows them as radio buttons after a system-default entry, and tracks the checked
 * server in selected. Add, delete and test change only the in-memory servers and selected values
 * until Save writes them through DnsSettings.save and closes the screen. Tests run on an io thread
 * and are disposed in onDestroy.
 */
package com.ixsalia.setting.dns

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.ixsalia.pos.config.server.AppPaths
import com.ixsalia.rhodolite.R
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import com.ixsalia.util.common.ToastUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * DNS 设置
 * 添加/删除 DNS 服务器, 选择当前使用的服务器(或系统默认), 可用所选服务器试解析接口服务器域名
 */
class ChangeDnsActivity : ActivityRoot() {

    private lateinit var rgServers: RadioGroup
    private lateinit var etServer: EditText
    private lateinit var tvResult: TextView

    private val servers = ArrayList<String>()
    private var selected: String? = null
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewSetCustomTitle(R.layout.activity_change_dns)
        setTitleTextView(R.string.dns_setting_title)

        rgServers = findViewById<RadioGroup>(R.id.rg_dns_servers)!!
        etServer = findViewById<EditText>(R.id.et_dns_server)!!
        tvResult = findViewById<TextView>(R.id.tv_dns_result)!!

        val settings = DnsSettings.load(this)
        servers.addAll(settings.second)
        selected = settings.first
        // An active server missing from the saved list is put first, so it still gets a radio
        // button and stays checked.
        if (selected != null && !servers.contains(selected!!)) {
            servers.add(0, selected!!)
        }
        showServers()

        // The radio tag carries the server string, or null for system default, so selected follows
        // the checked button.
        rgServers.setOnCheckedChangeListener { group, checkedId ->
            selected = group.findViewById<View>(checkedId)?.tag as String?
        }
        findViewById<Button>(R.id.btn_dns_add)!!.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            addServer()
        }
        findViewById<Button>(R.id.btn_dns_delete)!!.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            deleteSelected()
        }
        findViewById<Button>(R.id.btn_dns_test)!!.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            testSelected()
        }
        findViewById<Button>(R.id.btn_dns_save)!!.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            // 之后的域名解析使用新的设置
            DnsSettings.save(this, selected, servers)
            ToastUtil.showToast(this, R.string.dns_setting_saved)
            finish()
        }
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    /**
     * 第一项为系统默认(不使用自定义 DNS), 其后为已保存的服务器
     */
    private fun showServers() {
        rgServers.removeAllViews()
        addRadio(getString(R.string.dns_system_default), null)
        for (server in servers) {
            addRadio(server, server)
        }
        // Tags are compared with ==, so a null selected checks the system-default radio.
        for (i in 0 until rgServers.childCount) {
            val child = rgServers.getChildAt(i)
            if (child.tag == selected) {
                rgServers.check(child.id)
            }
        }
    }

    private fun addRadio(text: String, server: String?) {
        val radio = RadioButton(this)
        radio.id = View.generateViewId()
        radio.text = text
        radio.tag = server
        rgServers.addView(radio)
    }

    private fun addServer() {
        val server = etServer.text.toString().trim()
        // Only dotted IPv4 addresses are accepted. Adding an existing server does not duplicate it
        // but still selects it.
        if (!DnsSettings.isValidServer(server)) {
            ToastUtil.showToast(this, R.string.dns_server_invalid)
            return
        }
        if (!servers.contains(server)) {
            servers.add(server)
        }
        selected = server
        etServer.setText("")
        showServers()
    }

    private fun deleteSelected() {
        // Does nothing when system default is selected. Otherwise the server is removed and the
        // selection falls back to system default.
        val server = selected ?: return
        servers.remove(server)
        selected = null
        showServers()
    }

    /**
     * 用所选 DNS 服务器解析接口服务器域名, 显示解析结果和耗时
     */
    @SuppressLint("CheckResult")
    private fun testSelected() {
        // Tests the server selected at click time, even if the selection changes while the lookup
        // runs.
        val server = selected
        val host = Uri.parse(AppPaths.primaryHost).host ?: return
        tvResult.text = getString(R.string.dns_testing, host)
        disposables.add(Observable.fromCallable {
            val start = System.currentTimeMillis()
            // With no custom server the test uses the platform resolver, so the two paths can be
            // compared.
            val addresses = if (server == null) {
                java.net.InetAddress.getAllByName(host).toList()
            } else {
                DnsSettings.query(server, host)
            }
            // The elapsed time covers only the lookup, not building the message.
            val elapsed = System.currentTimeMillis() - start
            if (addresses.isEmpty()) {
                getString(R.string.dns_test_no_address, host)
            } else {
                getString(R.string.dns_test_result, host,
                        addresses.joinToString(", ") { it.hostAddress ?: "" }, elapsed)
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ tvResult.text = it }, {
                    tvResult.text = getString(R.string.dns_test_failed, host, it.message ?: it.javaClass.simpleName)
                }))
    }
}
