/*
 * Picks the DNS resolver and query name used to probe a node, based on its region label.
 */
package app.synoza.client

object LineProbeTarget {
    data class Target(val resolver: String, val name: String)

    fun forNode(node: Node): Target =
        if (NodePresentation.label(node).region == "cn") Target("223.5.5.5", "www.baidu.com")
        else Target("8.8.8.8", "www.google.com")
}
