/*
 * Holds the user's DNS servers and the active one in the dns_settings preferences, and acts as an
 * OkHttp Dns resolver. lookup reads the active server on every call, so a saved change applies to
 * the next request. It sends a single A-record query over UDP through query, which builds the
 * packet with buildQuery and reads the reply with parseAnswers and skipName. Any failure or empty
 * answer falls back to Dns.SYSTEM.
 */
package com.ixsalia.setting.dns

import android.content.Context
import com.ixsalia.basic.RootApplication
import okhttp3.Dns
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.UnknownHostException
import kotlin.random.Random

/**
 * DNS 服务器设置
 * 保存用户填写的 DNS 服务器列表和当前使用的服务器。
 * 配置了当前服务器时, 应用访问自己的服务器地址先经它解析, 解析不到再用系统 DNS。
 */
object DnsSettings : Dns {

    private const val PREFS = "dns_settings"
    private const val KEY_ACTIVE = "active_server"
    private const val KEY_SERVERS = "servers"
    private const val DNS_PORT = 53
    private const val TIMEOUT_MS = 3000

    private val IPV4 = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")

    /**
     * 读取设置
     * @return first: 当前使用的 DNS 服务器, 未配置时为 null; second: 已保存的服务器列表
     */
    fun load(context: Context): Pair<String?, List<String>> {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // save writes an empty string for null, and this turns a blank value back into null.
        val active = preferences.getString(KEY_ACTIVE, null)?.takeIf { it.isNotBlank() }
        // Servers are joined with commas. Valid IPv4 addresses contain none, so the list splits
        // back unchanged.
        val servers = preferences.getString(KEY_SERVERS, "")!!
                .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        return Pair(active, servers)
    }

    /**
     * 保存设置, active 为 null 时不使用自定义 DNS
     */
    fun save(context: Context, active: String?, servers: List<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ACTIVE, active ?: "")
                .putString(KEY_SERVERS, servers.joinToString(","))
                .apply()
    }

    /**
     * 是否是合法的 IPv4 地址
     */
    fun isValidServer(address: String): Boolean = IPV4.matches(address.trim())

    override fun lookup(hostname: String): List<InetAddress> {
        val application = RootApplication.getInstance()
        // IP 地址和应用创建前的请求直接用系统 DNS
        val active = if (application == null || isValidServer(hostname)) null else load(application).first
        // Hostnames that are already IPv4 literals, and calls made before the application exists,
        // skip the custom server.
        if (active != null) {
            try {
                val addresses = query(active, hostname)
                if (addresses.isNotEmpty()) {
                    return addresses
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Reached when there is no active server, when the query throws, for example on the
        // 3-second timeout, or when it returns no A records.
        return Dns.SYSTEM.lookup(hostname)
    }

    /**
     * 向指定 DNS 服务器查询域名的 A 记录
     */
    @Throws(Exception::class)
    fun query(server: String, hostname: String): List<InetAddress> = query(server, DNS_PORT, hostname)

    @Throws(Exception::class)
    fun query(server: String, port: Int, hostname: String): List<InetAddress> {
        // A random 16-bit id is matched against the reply, and parseAnswers rejects a reply that
        // carries any other id.
        val id = Random.nextInt(0x10000)
        val request = buildQuery(id, hostname)
        // Sends one datagram and waits for one reply up to TIMEOUT_MS, with no retry. A timeout
        // throws to the caller.
        DatagramSocket().use { socket ->
            socket.soTimeout = TIMEOUT_MS
            socket.send(DatagramPacket(request, request.size, InetAddress.getByName(server), port))
            val buffer = ByteArray(1500)
            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)
            return parseAnswers(id, hostname, buffer, response.length)
        }
    }

    private fun buildQuery(id: Int, hostname: String): ByteArray {
        val out = ByteArrayOutputStream()
        // 头部: id, 标志(期望递归), 1 个问题
        out.write(id shr 8); out.write(id and 0xff)
        out.write(0x01); out.write(0x00)
        out.write(0); out.write(1)
        repeat(6) { out.write(0) }
        // A trailing dot is dropped first. Each label is then written as its length byte followed
        // by its bytes, so a.bc encodes as 1 a 2 b c 0.
        for (label in hostname.trimEnd('.').split(".")) {
            val bytes = label.toByteArray(Charsets.US_ASCII)
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0)
        // 类型 A, 类 IN
        out.write(0); out.write(1)
        out.write(0); out.write(1)
        return out.toByteArray()
    }

    private fun parseAnswers(id: Int, hostname: String, data: ByteArray, length: Int): List<InetAddress> {
        fun u8(i: Int) = data[i].toInt() and 0xff
        fun u16(i: Int) = (u8(i) shl 8) or u8(i + 1)
        // A reply shorter than the 12-byte header, or with a different id, is rejected.
        if (length < 12 || u16(0) != id) {
            throw UnknownHostException("bad dns response for $hostname")
        }
        // The response code is the low four bits of the fourth header byte, and any non-zero value
        // is an error.
        val rcode = u8(3) and 0x0f
        if (rcode != 0) {
            throw UnknownHostException("dns error $rcode for $hostname")
        }
        val questions = u16(4)
        val answers = u16(6)
        var pos = 12
        // Each question is a name followed by 4 bytes of type and class, and they are skipped to
        // reach the answers.
        repeat(questions) { pos = skipName(data, pos) + 4 }
        val result = ArrayList<InetAddress>()
        repeat(answers) {
            pos = skipName(data, pos)
            val type = u16(pos)
            // After the name come type (2 bytes), class (2) and TTL (4), so the data length sits
            // at pos + 8 and the data starts at pos + 10.
            val rdLength = u16(pos + 8)
            val rdata = pos + 10
            if (type == 1 && rdLength == 4) {
                result.add(InetAddress.getByAddress(hostname, data.copyOfRange(rdata, rdata + 4)))
            }
            // Records that are not 4-byte A records are skipped using their data length. The
            // addresses carry the requested hostname, not the name in the record.
            pos = rdata + rdLength
        }
        return result
    }

    private fun skipName(data: ByteArray, start: Int): Int {
        var pos = start
        while (true) {
            val len = data[pos].toInt() and 0xff
            when {
                // A zero byte ends the name. A length with both top bits set is a 2-byte pointer
                // that also ends the name in place, so the pointer is not followed.
                len == 0 -> return pos + 1
                // 压缩指针占两个字节
                len and 0xc0 == 0xc0 -> return pos + 2
                else -> pos += len + 1
            }
        }
    }
}
