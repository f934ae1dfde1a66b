/*
 * Stand-in for the phone (an outside device): a command-line phone that pairs from the URL the
 * glasses' QR holds (or from the QR image itself) and speaks Link's protocol for real. Each request
 * is signed with the keys drawn from the pairing key, request bodies are sealed, and sealed replies
 * are opened and printed. It calls 127.0.0.1 whatever address the URL names; GLIM_HOST points it
 * elsewhere.
 *
 *   phone URL|qr.png [COMMAND ...]     one command from the arguments, else one per line on stdin
 *
 * Commands: note APP LABEL TITLE BODY [big] [reply] [+ note ...] · pull [WAIT] · done ID ok|fail MSG
 *           loc LAT,LON · want · key WORD · shown · ping
 */
package com.garritec.hud

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import javax.imageio.ImageIO

class Phone(url: String, private val host: String = System.getenv("GLIM_HOST") ?: "127.0.0.1") {
    val key = url.substringAfter("k=")
    private val port = Regex(":(\\d+)/").find(url)?.groupValues?.get(1)?.toInt() ?: Link.PORT
    private val keys = Seal.Keys(key)
    private var seq = 0

    /** Plain HTTP exchange, from a chosen local address if given: status and body as they came. */
    fun raw(method: String, target: String, head: Map<String, String>, body: String, from: String? = null): Pair<Int, String> =
        Socket().use { s ->
            if (from != null) s.bind(InetSocketAddress(from, 0))
            s.connect(InetSocketAddress(host, port), 5_000)
            val b = body.toByteArray()
            val h = StringBuilder("$method $target HTTP/1.1\r\nHost: $host\r\nContent-Length: ${b.size}\r\n")
            head.forEach { (k, v) -> h.append("$k: $v\r\n") }
            s.getOutputStream().run { write(h.append("\r\n").toString().toByteArray() + b); flush() }
            val all = String(s.getInputStream().readBytes())
            all.substringAfter(' ').substringBefore(' ').toInt() to all.substringAfter("\r\n\r\n")
        }

    /** The headers that sign one request. */
    fun signed(method: String, target: String, body: String, ts: Long = System.currentTimeMillis(),
               nonce: String = UUID.randomUUID().toString()): Map<String, String> =
        mapOf("x-glim-ts" to "$ts", "x-glim-n" to nonce, "x-glim-sig" to Seal.sign(keys, method, target, ts, nonce, body))

    /** A signed call with a sealed body: status and the reply, opened where it was sealed. */
    fun call(method: String, target: String, text: String = ""): Pair<Int, String> {
        val body = if (text.isEmpty()) "" else Seal.seal(keys, text)
        val head = signed(method, target, body) + if (body.isEmpty()) emptyMap() else mapOf("x-glim-seal" to "1")
        val (code, reply) = raw(method, target, head, body)
        return code to (Seal.open(keys, reply) ?: reply)
    }

    /** One note line of Note.read's form from APP LABEL TITLE BODY [big] [reply]. */
    fun note(a: List<String>): String =
        (listOf("p${System.currentTimeMillis() % 1_000_000}-${seq++}") + a.take(4) + a.drop(4).filter { it == "big" || it == "reply" })
            .joinToString("\t")

    fun run(cmd: List<String>): Pair<Int, String> {
        val a = cmd.drop(1)
        return when (cmd.firstOrNull()) {
            "note" -> call("POST", "/n", split(a).joinToString("\n") { note(it) })
            "pull" -> call("GET", "/pull?wait=${a.firstOrNull() ?: 0}")
            "done" -> call("POST", "/done?id=${a.getOrElse(0) { "" }}&ok=${if (a.getOrNull(1) == "ok") 1 else 0}", a.drop(2).joinToString(" "))
            "loc" -> call("POST", "/loc", a.joinToString(""))
            "want" -> call("GET", "/want")
            "key" -> call("GET", "/key?do=${a.firstOrNull() ?: ""}")
            "shown" -> call("GET", "/shown")
            "ping" -> call("GET", "/")
            else -> 0 to "commands: note APP LABEL TITLE BODY [big] [reply] [+ note …] · pull [WAIT] · done ID ok|fail MSG · loc LAT,LON · want · key WORD · shown · ping"
        }
    }

    /** Notes in one call stand apart by a lone "+". */
    private fun split(a: List<String>): List<List<String>> =
        a.fold(listOf(listOf<String>())) { all, w -> if (w == "+") all + listOf(listOf()) else all.dropLast(1) + listOf(all.last() + w) }
}

/** The URL itself, or the QR image that holds it. */
fun pairing(s: String): String {
    if (s.startsWith("http")) return s
    val img = ImageIO.read(File(s))
    val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, px)))).text
}

/** Words of a line; "double quotes" keep spaces in one word. */
fun words(line: String) = Regex("\"([^\"]*)\"|\\S+").findAll(line).map { it.groups[1]?.value ?: it.value }.toList()

fun main(args: Array<String>) {
    val p = Phone(pairing(args.firstOrNull() ?: return println("phone URL|qr.png [COMMAND ...]")))
    val say = { cmd: List<String> -> val (code, text) = p.run(cmd); println("$code ${text.trimEnd()}") }
    if (args.size > 1) say(args.drop(1))
    else generateSequence(::readLine).map { words(it) }.filter { it.isNotEmpty() }
        .forEach { say(it) }
}
