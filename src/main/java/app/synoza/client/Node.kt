/*
 * Holds a server's name, host, port and outbound JSON configuration.
 */
package app.synoza.client

import org.json.JSONObject

data class Node(val name: String, val host: String, val port: Int, val outbound: JSONObject)
