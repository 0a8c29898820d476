package top.mirovo.security

/**
 * The one place where the `pv.endpoint` setting applies: when the JVM system property is set
 * (e.g. `http://127.0.0.1:18081`), the scheme and host of every `*.example` placeholder URL are
 * replaced by it; unset, URLs stay as written.
 */
object PvEndpoint {
    private val HOST = Regex("^[A-Za-z][A-Za-z0-9+.-]*://([^/:?#]+)(:\\d+)?")

    fun resolve(url: String): String {
        val ep = System.getProperty("pv.endpoint")?.trim()?.trimEnd('/')
        if (ep.isNullOrEmpty()) return url
        val m = HOST.find(url) ?: return url
        if (!m.groupValues[1].endsWith(".example")) return url
        return ep + url.substring(m.range.last + 1)
    }
}
