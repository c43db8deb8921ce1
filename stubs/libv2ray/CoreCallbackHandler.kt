/*
 * Stand-in for libv2ray's callback interface (the core library can't be had here).
 */
package libv2ray

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(status: Long, message: String): Long
}
