/*
 * Builds a display label (region code, title, subtitle) for a proxy node from its name and host.
 * The name is stripped of flag emoji and joiners, then checked against place keywords to infer a
 * region. A flag-emoji region in the allowed set overrides that inference. A city is picked for
 * Chinese nodes, and a two-digit route number is taken from the name or host. The title and
 * subtitle are then chosen from the region.
 */
package app.synoza.client

object NodePresentation {
    fun label(node: Node): Label = label(node.host, node.name)

    fun label(host: String, name: String): Label {
        // Removes regional indicator symbols, the zero-width joiner and the variation selector, so
        // keyword and number matching sees only text.
        val display = name.replace(Regex("[\\x{1F1E6}-\\x{1F1FF}\u200D\uFE0F]"), "").trim()
        val lower = display.lowercase()
        // Matches the whole cleaned name, such as "synoza-sg2-node-5", where group 1 is the region
        // and the optional group 2 is the number.
        val generated = Regex("^(?:synoza|ctyun|trial)[-_](sg|jp|us|hk|cn|vn)([0-9]{1,2})?[-_]node[-_][0-9]+$", RegexOption.IGNORE_CASE).matchEntire(display)
        // Matched against the host only: "vpn-jp3.ctyun.app" gives region "jp" and number "3".
        val legacy = Regex("^vpn-(sg|jp|us|hk|vn)([0-9]{1,2})?\\.ctyun\\.app$", RegexOption.IGNORE_CASE).matchEntire(host)
        // The lookarounds make "cn" count only when no letter touches it on either side.
        val china = Regex("中国|陕西|湖南|广州|哈尔滨|吉林|白城|辽宁|丹东|china|guangzhou|harbin|jilin|baicheng|liaoning|dandong|(?<![a-z])cn(?![a-z])", RegexOption.IGNORE_CASE).containsMatchIn(lower)
        // A pair of regional indicator symbols (flag emoji) maps to a lowercase two-letter country code.
        val regionalFlag = Regex("[\\x{1F1E6}-\\x{1F1FF}]{2}").find(name)?.value?.codePoints()?.toArray()?.map { ('a'.code + (it - 0x1F1E6)).toChar() }?.joinToString("")
        // Branch order decides ties: a name holding both a Hong Kong keyword and a China keyword
        // becomes "hk". The legacy host region is used only when no keyword matches.
        val inferred = when {
            lower.contains("香港") || Regex("hong[ -]?kong|(?<![a-z])hk(?![a-z])").containsMatchIn(lower) -> "hk"
            china -> "cn"
            lower.contains("越南") || lower.contains("河内") || lower.contains("vietnam") || lower.contains("hanoi") -> "vn"
            lower.contains("新加坡") || lower.contains("singapore") || Regex("(?<![a-z])sg(?![a-z])").containsMatchIn(lower) -> "sg"
            lower.contains("日本") || lower.contains("东京") || lower.contains("tokyo") || lower.contains("japan") || Regex("(?<![a-z])jp(?![a-z])").containsMatchIn(lower) -> "jp"
            lower.contains("美国") || lower.contains("俄勒冈") || lower.contains("oregon") || lower.contains("united states") || Regex("(?<![a-z])us(?![a-z])").containsMatchIn(lower) -> "us"
            else -> legacy?.groupValues?.get(1)?.lowercase() ?: "unknown"
        }
        // A flag outside this set, or no flag, falls back to the inferred region. A "gb" flag is
        // kept, and its title then falls to the display name.
        val region = regionalFlag?.takeIf { it in setOf("hk", "mo", "tw", "vn", "sg", "jp", "us", "my", "kr", "gb", "de", "fr", "ca", "au", "th", "mm", "cn") } ?: inferred
        // Only used when the region is "cn". 白城 is tested before 吉林, so "吉林白城" yields "吉林白城"
        // rather than "吉林".
        val city = when {
            lower.contains("陕西") || lower.contains("shaanxi") -> "陕西"
            lower.contains("湖南") || lower.contains("hunan") -> "湖南"
            lower.contains("丹东") || lower.contains("dandong") -> "辽宁丹东"
            lower.contains("哈尔滨") || lower.contains("harbin") -> "哈尔滨"
            lower.contains("白城") || lower.contains("baicheng") -> "吉林白城"
            lower.contains("广州") || lower.contains("guangzhou") -> "广州"
            lower.contains("吉林") || lower.contains("jilin") -> "吉林"
            else -> "中国"
        }
        // Precedence is the generated number, then 1–3 trailing digits, then the legacy host
        // number when its region agrees, else "01". "synoza-sg2-node-5" gives "02", and
        // "trial-jp-node-3" gives "03".
        val number = generated?.groupValues?.get(2)?.takeIf(String::isNotEmpty)?.padStart(2, '0')
            ?: Regex("(?:^|[ ·_-])(\\d{1,3})$").find(display)?.groupValues?.get(1)?.padStart(2, '0')
            ?: legacy?.takeIf { it.groupValues[1].lowercase() == region }?.groupValues?.get(2)?.takeIf(String::isNotEmpty)?.padStart(2, '0')
            ?: "01"
        val title = when {
            // A name with no recognised keyword and no generated pattern keeps its own text, even
            // if a flag supplied a region.
            inferred == "unknown" && generated == null -> display.ifBlank { "未命名线路" }
            region == "hk" -> "香港"
            region == "cn" -> if (city != "中国") "中国 · $city" else "中国"
            region == "vn" -> "越南 · 河内"
            region == "sg" -> "新加坡"
            region == "jp" -> "日本 · 东京"
            region == "us" -> "美国 · 俄勒冈"
            else -> display.ifBlank { "未命名线路" }
        }
        // "synoza-sg2-node-5" gives region "sg" and subtitle "新加坡 · 线路 02".
        val subtitle = "${if (region == "cn") city else when (region) { "hk" -> "香港"; "vn" -> "河内"; "sg" -> "新加坡"; "jp" -> "东京"; "us" -> "俄勒冈"; else -> "线路" }} · 线路 $number"
        return Label(region, title, subtitle)
    }

    /**
     * The region is a two-letter code or "unknown".
     */
    data class Label(val region: String, val title: String, val subtitle: String)
}
