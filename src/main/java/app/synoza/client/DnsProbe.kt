/*
 * Builds a one-question DNS A query and checks whether a raw response answers it; both functions
 * work on bare message bytes.
 */
package app.synoza.client

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object DnsProbe {
    fun query(id: Int, name: String): ByteArray {
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use {
            it.writeShort(id)
            // Standard query with recursion desired
            it.writeShort(0x0100)
            it.writeShort(1)
            // Answer, authority and additional counts are zero.
            repeat(3) { _ -> it.writeShort(0) }
            name.split('.').forEach { label ->
                val bytes = label.toByteArray(Charsets.US_ASCII)
                // Each label must be 1 to 63 ASCII bytes, so an empty label from a leading,
                // trailing or doubled dot throws.
                require(bytes.size in 1..63)
                it.writeByte(bytes.size)
                it.write(bytes)
            }
            it.writeByte(0)
            // Type A, class IN
            it.writeShort(1)
            it.writeShort(1)
        }
        return buffer.toByteArray()
    }

    fun valid(query: ByteArray, response: ByteArray): Boolean {
        // A response shorter than the query cannot echo its question, and this also keeps the
        // fixed-offset reads in range.
        if (response.size < query.size) return false
        fun word(offset: Int) = ((response[offset].toInt() and 255) shl 8) or (response[offset + 1].toInt() and 255)
        val flags = word(2)
        // Response bit set, standard opcode, not truncated, no error, one question echoed and at least one answer
        return response[0] == query[0] && response[1] == query[1] && flags and 0x8000 != 0 &&
            flags and 0x7800 == 0 && flags and 0x0200 == 0 && flags and 0x000f == 0 &&
            word(4) == 1 && word(6) > 0 &&
            query.copyOfRange(12, query.size).contentEquals(response.copyOfRange(12, query.size))
    }
}
