package app.synoza.client

import org.json.JSONArray
import org.json.JSONObject

object NodeConfig {
    /** The loopback port of the core's http inbound, where the tunnel's traffic enters the core. */
    const val PORT = 10809

    fun config(node: Node): String = JSONObject()
        .put("log", JSONObject().put("loglevel", "warning"))
        .put("stats", JSONObject())
        .put("policy", JSONObject().put("system", JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true)))
        .put("inbounds", JSONArray().put(JSONObject().put("tag", "http-in").put("listen", "127.0.0.1").put("port", PORT).put("protocol", "http")))
        // A copy, so the node's own outbound keeps its tag.
        .put("outbounds", JSONArray().put(JSONObject(node.outbound.toString()).put("tag", "proxy")))
        .toString()
}
