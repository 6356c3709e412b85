/*
 * Screen that runs a network check when created and again on each button press, appending result
 * lines to a text view. diagnose runs on an io thread and emits text through an RxJava emitter. It
 * first reports the connection state and any custom DNS server. Then, for each target, it reports
 * a system DNS lookup, an optional custom DNS lookup, a TCP connect and an HTTP HEAD request with
 * their times. finishDiagnose restores the button after completion or an error.
 */
package com.ixsalia.network.diagnose

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.ixsalia.network.HttpClients
import com.ixsalia.pos.config.ApiUrls
import com.ixsalia.pos.config.server.AppPaths
import com.ixsalia.rhodolite.R
import com.ixsalia.setting.dns.DnsSettings
import com.ixsalia.track.util.TrackViewHelper
import com.ixsalia.ui.ActivityRoot
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.Request
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * 网络诊断
 * 检查网络连接, 并对应用的各个服务器地址依次检查域名解析、TCP 连接和 HTTP 访问, 显示结果和耗时
 */
class NetworkDiagnoseActivity : ActivityRoot() {

    private lateinit var btnStart: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvResult: TextView
    /**
     * The running check, kept so that a restart or leaving the screen can dispose it.
     */
    private var diagnoseTask: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewSetCustomTitle(R.layout.activity_network_diagnose)
        setTitleTextView(R.string.diagnose_title)

        btnStart = findViewById<Button>(R.id.btn_diagnose_start)!!
        progressBar = findViewById<ProgressBar>(R.id.pb_diagnose)!!
        tvResult = findViewById<TextView>(R.id.tv_diagnose_result)!!
        btnStart.setOnClickListener {
            TrackViewHelper.trackViewOnClick(it)
            startDiagnose()
        }
        // The check also starts by itself when the screen is created.
        startDiagnose()
    }

    override fun onDestroy() {
        // After disposal, emitted lines are dropped. diagnose checks isDisposed only between
        // targets, so the target being tested finishes its steps first.
        diagnoseTask?.dispose()
        super.onDestroy()
    }

    private fun startDiagnose() {
        // Cancels any earlier run before clearing the output, so lines from two runs do not mix.
        diagnoseTask?.dispose()
        tvResult.text = ""
        btnStart.isEnabled = false
        progressBar.visibility = View.VISIBLE
        diagnoseTask = Observable.create<String> { emitter -> diagnose(emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ line -> tvResult.append(line + "\n") }, { e ->
                    tvResult.append(getString(R.string.diagnose_error, e.message ?: e.javaClass.simpleName) + "\n")
                    // An error ends the stream without onComplete, so the UI is restored here as
                    // well.
                    finishDiagnose()
                }, { finishDiagnose() })
    }

    private fun finishDiagnose() {
        tvResult.append(getString(R.string.diagnose_finished) + "\n")
        btnStart.isEnabled = true
        progressBar.visibility = View.GONE
    }

    /**
     * 诊断的服务器: 名称和地址
     */
    private fun targets(): List<Pair<String, String>> = listOf(
            getString(R.string.diagnose_target_line, 1) to AppPaths.primaryHost,
            getString(R.string.diagnose_target_line, 2) to AppPaths.secondaryHost,
            getString(R.string.diagnose_target_line, 3) to AppPaths.thirdHost,
            getString(R.string.diagnose_target_file) to AppPaths.fileServerUrl,
            getString(R.string.diagnose_target_download) to ApiUrls.downloadHost
    )

    private fun diagnose(emitter: ObservableEmitter<String>) {
        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivity.activeNetworkInfo
        if (info == null || !info.isConnected) {
            emitter.onNext(getString(R.string.diagnose_no_network))
            emitter.onComplete()
            return
        }
        emitter.onNext(getString(R.string.diagnose_network_ok, info.typeName ?: getString(R.string.diagnose_network_unknown)))
        // The first value from DnsSettings.load is treated as the custom DNS server. When it is
        // null, the custom lookup step is skipped for every target.
        val customDns = DnsSettings.load(this).first
        if (customDns != null) {
            emitter.onNext(getString(R.string.diagnose_custom_dns, customDns))
        }
        for ((name, url) in targets()) {
            // Stops between targets once the subscriber is disposed, without calling onComplete.
            if (emitter.isDisposed) {
                return
            }
            emitter.onNext("")
            emitter.onNext(getString(R.string.diagnose_target, name, url))
            diagnoseTarget(url, customDns, emitter)
        }
        emitter.onComplete()
    }

    private fun diagnoseTarget(url: String, customDns: String?, emitter: ObservableEmitter<String>) {
        val uri = Uri.parse(url)
        val host = uri.host
        if (host.isNullOrEmpty()) {
            emitter.onNext(getString(R.string.diagnose_bad_address))
            return
        }
        // Uri.port is -1 when the URL has no port, so an https URL then uses 443 and any other
        // scheme uses 80.
        val port = if (uri.port > 0) uri.port else if ("https" == uri.scheme) 443 else 80

        // 域名解析(系统 DNS)
        var address: InetAddress? = null
        var start = System.currentTimeMillis()
        try {
            // Lookup through the system resolver; its first address is the one the TCP test uses.
            val addresses = InetAddress.getAllByName(host)
            address = addresses.firstOrNull()
            emitter.onNext(getString(R.string.diagnose_dns_ok, addresses.joinToString(", ") { it.hostAddress ?: "" },
                    System.currentTimeMillis() - start))
        } catch (e: Exception) {
            emitter.onNext(getString(R.string.diagnose_dns_failed, e.message ?: e.javaClass.simpleName))
        }

        // 域名解析(自定义 DNS)
        if (customDns != null && !DnsSettings.isValidServer(host)) {
            // Reached only when a custom server is set and DnsSettings.isValidServer returns false
            // for the host.
            start = System.currentTimeMillis()
            try {
                val addresses = DnsSettings.query(customDns, host)
                emitter.onNext(getString(R.string.diagnose_custom_dns_ok, addresses.joinToString(", ") { it.hostAddress ?: "" },
                        System.currentTimeMillis() - start))
                // The system result takes priority; the custom result supplies the address only
                // when the system lookup gave none.
                if (address == null) {
                    address = addresses.firstOrNull()
                }
            } catch (e: Exception) {
                emitter.onNext(getString(R.string.diagnose_custom_dns_failed, e.message ?: e.javaClass.simpleName))
            }
        }
        // With no resolved address, the TCP and HTTP steps are skipped for this target.
        if (address == null) {
            return
        }

        // TCP 连接
        start = System.currentTimeMillis()
        try {
            // use closes the socket right after connecting, so this measures only whether a
            // connection opens within CONNECT_TIMEOUT_MS.
            Socket().use { it.connect(InetSocketAddress(address, port), CONNECT_TIMEOUT_MS) }
            emitter.onNext(getString(R.string.diagnose_tcp_ok, port, System.currentTimeMillis() - start))
        } catch (e: Exception) {
            emitter.onNext(getString(R.string.diagnose_tcp_failed, port, e.message ?: e.javaClass.simpleName))
            // A failed TCP connect skips the HTTP step.
            return
        }

        // HTTP 访问, 服务器有应答(任何状态码)即算可达
        start = System.currentTimeMillis()
        try {
            // The HEAD request goes through defaultClient, which resolves the host again through
            // its own DNS setting instead of using the address tested above.
            HttpClients.defaultClient.newCall(Request.Builder().url(url).head().build()).execute().use { response ->
                emitter.onNext(getString(R.string.diagnose_http_ok, response.code(), System.currentTimeMillis() - start))
            }
        } catch (e: Exception) {
            emitter.onNext(getString(R.string.diagnose_http_failed, e.message ?: e.javaClass.simpleName))
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 5000
    }
}
