/*
 * Sends one JSON request to the portal API under a fixed base URL and returns the parsed JSON
 * body, or throws an Exception carrying a user-facing message. A call first checks the Vault for
 * network access, then sends the request with the Vault's bearer token unless anonymous. Network
 * failures are translated into readable messages.
 */
package app.synoza.client

import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONObject

class Api(val vault: Vault) {

    companion object {
        const val BASE = "https://api.service.example/portal/api/v1/"
        const val ORIGIN = "https://connect.service.example"
    }

    /**
     * Sends a POST with data as the JSON body when data is given; otherwise the request uses
     * HttpURLConnection's default method, GET.
     */
    fun call(path: String, data: JSONObject? = null, anonymous: Boolean = false): JSONObject {
        if (!vault.hasNetwork()) throw Exception("手机尚未联网，请先连接 Wi-Fi 或开启移动数据，再重试。")
        val conn = URL(BASE + path).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                connectTimeout = 15000
                readTimeout = 30000
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                if (!anonymous) setRequestProperty("Authorization", "Bearer ${vault.get()}")
                if (data != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(data.toString().toByteArray()) }
                }
            }
            val code = conn.responseCode
            // errorStream can be null, which leaves an empty body; that body then fails to parse
            // and falls back to the generic error object.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            val json = try {
                JSONObject(body)
            } catch (_: Exception) {
                JSONObject().put("error", "服务暂不可用 ($code)，请稍后重试")
            }
            // This check runs before the generic status check, so a rejected token is cleared from
            // the Vault; anonymous calls skip it.
            if (code == 401 && !anonymous) {
                vault.clear()
                throw Exception("登录已失效，请重新登录")
            }
            // For example, a 404 whose body has no "error" field produces the message with code
            // 404.
            if (code !in 200..299) throw Exception(json.optString("error", "请求失败 ($code)"))
            json
        } catch (e: UnknownHostException) {
            throw Exception("无法解析服务器地址，请检查网络或 DNS 后重试。")
        } catch (e: SocketTimeoutException) {
            throw Exception("连接超时，请检查网络后重试。")
        } catch (e: SSLException) {
            throw Exception("安全连接失败，请检查手机日期时间及网络。")
        } catch (e: ConnectException) {
            throw Exception("无法连接服务器，请检查网络后重试。")
        } finally {
            // This runs on every path, including after success, so the connection is always
            // released.
            conn.disconnect()
        }
    }
}
