/*
 * Parses the opening lines of an HTTP/1.1 request into a Req and builds complete response bytes.
 * parse splits the request line and rejects methods other than GET, POST, HEAD and OPTIONS, and
 * targets over 2048 chars. It hands the query string to params, which decodes each name and value
 * through unescape. Header names are trimmed and lowercased, so lookups in Req match any case.
 * response writes the status line and a fixed header set, appends caller extras, then the body;
 * text and html are shortcuts over it.
 */
package com.garritec.hud

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Minimal HTTP/1.1 helpers: request-line, headers and query string parsing, a limit
 * on the request target length, and one response path that always says Connection: close.
 */
object Http {
    const val BODY_MAX = 64 * 1024

    /**
     * Header keys are lowercase as stored by parse; target keeps the raw request target with its
     * query, while path drops everything from the first '?'.
     */
    data class Req(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val target: String = path,
    ) {
        /**
         * A missing or non-numeric Content-Length counts as 0.
         */
        val contentLength: Int get() = headers["content-length"]?.toIntOrNull() ?: 0
        /**
         * Looks in the query under the empty name first, then the x-glim-key header, and yields an
         * empty string when neither is present.
         */
        fun key(): String = query[""] ?: headers["x-glim-key"] ?: ""
    }

    /** First lines -> request. Null when there are no lines, the target is too long
     *  or the method is not one we speak. */
    @Throws(IOException::class)
    fun parse(lines: List<String>): Req? {
        if (lines.isEmpty()) return null
        // Splits on single spaces, so a doubled space leaves an empty target at index 1.
        val first = lines[0].split(' ')
        if (first.size < 2) return null
        val method = first[0].uppercase()
        if (method !in setOf("GET", "POST", "HEAD", "OPTIONS")) return null
        val target = first[1]
        if (target.length > 2048) return null
        val q = target.indexOf('?')
        val path = if (q < 0) target else target.substring(0, q)
        val query = if (q < 0) emptyMap() else params(target.substring(q + 1))
        val headers = HashMap<String, String>()
        for (i in 1 until lines.size) {
            val colon = lines[i].indexOf(':')
            // Lines with no colon, or with a colon at the start, are skipped; a repeated header
            // keeps its last value.
            if (colon <= 0) continue
            headers[lines[i].substring(0, colon).trim().lowercase()] =
                lines[i].substring(colon + 1).trim()
        }
        return Req(method, path, query, headers, target)
    }

    @Throws(IOException::class)
    fun params(s: String): Map<String, String> {
        val out = HashMap<String, String>()
        // For "a=1&b&a=2" the result is a=2 and b="", because empty pairs are dropped and a later
        // duplicate wins.
        for (pair in s.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            if (eq < 0) out[unescape(pair)] = ""
            else out[unescape(pair.substring(0, eq))] = unescape(pair.substring(eq + 1))
        }
        return out
    }

    /** Decode %XX and plus signs. The decoded bytes are read back as UTF-8. */
    @Throws(IOException::class)
    internal fun unescape(s: String): String {
        if ('%' !in s && '+' !in s) return s
        val bytes = ByteArrayOutputStream(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // An escape needs two characters after the percent sign; a short or non-hex one, as in
            // "%zz", is copied through literally.
            if (c == '%' && i + 2 < s.length) {
                val v = s.substring(i + 1, i + 3).toIntOrNull(16)
                if (v != null) {
                    bytes.write(v); i += 3; continue
                }
            }
            // Other chars are written as their encoded bytes, so percent sequences such as %C3%A9
            // reassemble into one character when the whole buffer is read as UTF-8.
            if (c == '+') bytes.write(' '.code) else bytes.write(c.toString().toByteArray())
            i++
        }
        return bytes.toString("UTF-8")
    }

    fun response(status: Int, body: ByteArray, type: String = "text/plain; charset=utf-8", extra: Map<String, String> = emptyMap()): ByteArray {
        val sb = StringBuilder()
        sb.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n")
        sb.append("Content-Type: ").append(type).append("\r\n")
        sb.append("Content-Length: ").append(body.size).append("\r\n")
        sb.append("Cache-Control: no-store\r\n")
        sb.append("X-Content-Type-Options: nosniff\r\n")
        sb.append("Referrer-Policy: no-referrer\r\n")
        sb.append("Connection: close\r\n")
        for ((k, v) in extra) sb.append(k).append(": ").append(v).append("\r\n")
        sb.append("\r\n")
        // Header text is encoded at one byte per char; the body is appended unchanged, and
        // Content-Length counts its bytes.
        return sb.toString().toByteArray(Charsets.ISO_8859_1) + body
    }

    fun text(status: Int, s: String): ByteArray = response(status, s.toByteArray(Charsets.UTF_8))

    fun html(s: String): ByteArray =
        response(200, s.toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")

    fun reason(status: Int) = when (status) {
        200 -> ""; 204 -> "No Content"; 400 -> "Bad Request"; 401 -> "Unauthorized"
        403 -> "Forbidden"; 404 -> "Not Found"; 405 -> "Method Not Allowed"
        413 -> "Payload Too Large"; 426 -> "Upgrade Required"; 429 -> "Too Many Requests"
        else -> "Error"
    }

    /** Strips &, < and > and escapes quotes for safe page building. */
    fun esc(s: String): String = s.replace("&", "").replace("<", "")
        .replace(">", "").replace("\"", "&quot;").replace("'", "&#39;")
}
