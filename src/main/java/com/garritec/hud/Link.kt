/*
 * Runs a small HTTP server on a fixed port that lets a paired phone exchange work with this
 * device. Each accepted connection is served on its own thread: headers are read, the client
 * address is checked against a per-address block, the request is verified by its signature
 * headers, the body is unsealed if marked, and then the path is routed. Work queued through push
 * waits in a bounded queue until a /n or /pull reply drains it. Replies sent through say are
 * sealed. Watcher callbacks always run on the main thread. start must come before any traffic, and
 * stop ends the accept loop by closing the socket.
 */
package com.garritec.hud

import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * 폰과 손목을 잇는 작은 HTTP 끈. 서명 → 레이스 게이트 → 경로 처리 순서로 받는다.
 */
class Link(val key: String) {

    /**
     * Both callbacks are posted to the main looper; linked(true) fires on every verified, readable
     * request, and came fires only with a non-empty note list from /n.
     */
    interface Watcher {
        fun came(notes: List<Note.Item>)
        fun linked(on: Boolean)
    }

    companion object {
        const val PORT = 8724
        const val QUEUE_MAX = 32
    }

    private val keys = Seal.Keys(key)
    private val guard = Seal.Guard(keys)
    private val door = Seal.Door()
    private val todo = LinkedBlockingQueue<Note.Do>()
    private val ui = Handler(Looper.getMainLooper())

    private var sock: ServerSocket? = null
    /**
     * Keeps the accept loop running; stop clears it before closing the socket so the loop can tell
     * a shutdown from a transient accept error.
     */
    private var alive = false
    private var watcher: Watcher? = null

    /**
     * Wall-clock millis of the last verified, readable request; written from connection threads,
     * hence volatile.
     */
    @Volatile var phoneSeen: Long = 0
        private set

    /**
     * Reports the actually bound port while open, otherwise the PORT constant.
     */
    val port get() = sock?.localPort ?: PORT

    /** 이 기기의 주소들 가운데 Net이 고른 하나. */
    fun ip(): String? = try {
        // Collects every address of every interface, stripping any zone suffix, so "fe80::1%wlan0"
        // becomes "fe80::1"; if the up or loopback query throws, that flag counts as false, and
        // any other failure makes ip return null.
        val all = ArrayList<Net.Addr>()
        for (ni in NetworkInterface.getNetworkInterfaces()) {
            val up = try { ni.isUp } catch (_: Exception) { false }
            val lo = try { ni.isLoopback } catch (_: Exception) { false }
            for (a in ni.inetAddresses) {
                val h = a.hostAddress ?: continue
                all.add(Net.Addr(ni.name, h.substringBefore('%'), up, lo))
            }
        }
        Net.pick(all)
    } catch (_: Exception) {
        null
    }

    /** 페어링에 쓰는 주소. 키를 함께 싣는다. */
    fun url(): String? = ip()?.let { "http://$it:$port/?k=$key" }

    /** 포트를 열지 못하면 false. */
    fun start(w: Watcher): Boolean {
        // The watcher is stored even when binding then fails.
        watcher = w
        return try {
            val s = ServerSocket(PORT)
            s.reuseAddress = true
            sock = s
            alive = true
            thread(name = "glim-hud-link") { loop(s) }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Closing the socket makes the blocking accept throw; the loop then sees alive false and
     * exits.
     */
    fun stop() {
        alive = false
        try { sock?.close() } catch (_: Exception) {}
        sock = null
        watcher = null
    }

    /** 폰이 아직 없어도 줄을 세운다. 줄이 차면 오래된 것부터 버린다. */
    fun push(d: Note.Do) {
        // With 32 items already queued, a 33rd push drops the oldest first, so the queue never
        // holds more than QUEUE_MAX.
        while (todo.size >= QUEUE_MAX) todo.poll()
        todo.add(d)
    }

    private fun loop(s: ServerSocket) {
        while (alive) {
            val c = try {
                s.accept()
            } catch (_: Exception) {
                // 소켓이 닫혔으면 끝이다.
                if (!alive) break
                continue
            }
            // One thread per connection keeps a long /pull wait from holding up later accepts.
            thread(name = "glim-hud-conn") { serve(c) }
        }
    }

    private fun serve(c: Socket) {
        try {
            // A client idle for 20 s throws here; the exception is swallowed and the socket
            // closed.
            c.soTimeout = 20_000
            val inp = BufferedReader(InputStreamReader(c.getInputStream(), Charsets.UTF_8))
            val lines = ArrayList<String>()
            // Header reading stops at a blank line, end of stream, or once 61 lines are held.
            while (true) {
                val line = inp.readLine() ?: break
                if (line.isEmpty()) break
                lines.add(line)
                if (lines.size > 60) break
            }
            val req = Http.parse(lines) ?: return
            val ip = c.inetAddress?.hostAddress ?: ""
            val now = System.currentTimeMillis()

            // The block is checked before the body is read, so a blocked client costs no body
            // read.
            if (door.closed(ip, now)) { send(c, Http.text(429, "잠깐 막았습니다")); return }

            val body = if (req.method == "POST") body(inp, req.contentLength) else ""
            val sig = req.headers["x-glim-sig"]
            // An unsigned request carrying the right pairing key gets 426 and is not counted as a
            // failure; any other unsigned request is.
            if (sig == null) {
                if (Pairing.matches(key, req.key())) {
                    send(c, Http.text(426, "휴대폰의 HUD 커넥터를 새 판으로 바꾸어 주세요"))
                } else {
                    door.fail(ip, now)
                    send(c, Http.text(401, "서명이 맞지 않습니다"))
                }
                return
            }
            // A missing or non-numeric timestamp becomes 0.
            val ts = req.headers["x-glim-ts"]?.toLongOrNull() ?: 0L
            when (guard.check(req.method, req.target, ts,
                req.headers["x-glim-n"] ?: "", body, sig, now)) {
                // A stale timestamp is refused but, unlike other bad verdicts, not recorded
                // against the address.
                Seal.Verdict.STALE -> { send(c, Http.text(401, "시각이 맞지 않습니다")); return }
                Seal.Verdict.OK -> {}
                else -> {
                    door.fail(ip, now)
                    send(c, Http.text(401, "서명이 맞지 않습니다")); return
                }
            }
            door.pass(ip)

            // Only a non-empty body marked with x-glim-seal "1" is opened; a null result means
            // 400.
            val text = if (req.headers["x-glim-seal"] == "1" && body.isNotEmpty()) {
                Seal.open(keys, body)
            } else body
            if (text == null) { send(c, Http.text(400, "풀 수 없는 글입니다")); return }

            phoneSeen = System.currentTimeMillis()
            watcher?.let { post { it.linked(true) } }

            if (req.method == "POST" && req.path == "/n") {
                val got = Note.read(text)
                if (got.isNotEmpty()) watcher?.let { post { it.came(got) } }
                say(c, 200, drain())
                return
            }

            // 줄이 비어 있으면 wait 초까지 다음 일을 기다린다.
            if (req.path == "/pull") {
                // wait is clamped to 0..30 s, so "45" waits 30 and "abc" not at all; the item
                // caught while waiting is placed first in the reply.
                val wait = req.query["wait"]?.toIntOrNull()?.coerceIn(0, 30) ?: 0
                val next = if (wait > 0 && todo.isEmpty()) {
                    try {
                        todo.poll(wait.toLong(), TimeUnit.SECONDS)
                    } catch (_: InterruptedException) { null }
                } else null
                say(c, 200, drain(next))
                return
            }

            if (req.method == "POST" && req.path == "/done") {
                Hub.done(req.query["id"] ?: "", req.query["ok"] == "1", text.trim())
                say(c, 200, ""); return
            }
            if (req.method == "POST" && req.path == "/loc") {
                Note.readLoc(text, System.currentTimeMillis())?.let { Hub.spot = it }
                say(c, 200, signals()); return
            }
            if (req.path == "/want") { say(c, 200, signals()); return }

            if (req.path == "/key") {
                // The reply body is Hub.shown whether Hub.wrist accepts the command (200) or not
                // (400).
                say(c, if (Hub.wrist(req.query["do"] ?: "")) 200 else 400, Hub.shown); return
            }
            if (req.path == "/shown") { say(c, 200, Hub.shown); return }

            if (req.path == "/") { say(c, 200, "glim-hud ok"); return }
            say(c, 404, "없는 길입니다")
        } catch (_: Exception) {
        } finally {
            // The connection is closed on every path, including early returns and swallowed
            // errors.
            try { c.close() } catch (_: Exception) {}
        }
    }

    // 응답 본문은 봉인해서 보낸다.
    private fun say(c: Socket, code: Int, text: String) {
        // Every say reply is sealed and marked with X-Glim-Seal 1; error replies sent through send
        // stay plain.
        send(c, Http.response(code, Seal.seal(keys, text).toByteArray(Charsets.UTF_8),
            extra = mapOf("X-Glim-Seal" to "1")))
    }

    private fun body(inp: BufferedReader, length: Int): String {
        // length counts UTF-8 bytes: a negative length reads nothing and anything above
        // Http.BODY_MAX is cut to it; reading stops early at end of stream.
        val n = length.coerceIn(0, Http.BODY_MAX)
        val buf = CharArray(n)
        var got = 0
        var bytes = 0
        while (bytes < n) {
            val k = inp.read()
            if (k < 0) break
            buf[got++] = k.toChar()
            bytes += if (k < 0x80) 1 else if (k < 0x800 || k in 0xD800..0xDFFF) 2 else 3
        }
        return String(buf, 0, got)
    }

    private fun signals(): String = if (Hub.wanted) "!loc\n" else ""

    // 기다리다 받은 것을 앞에 세운다.
    private fun drain(first: Note.Do? = null): String {
        // Builds signals first, then first, then every queued item, one per line, so with
        // Hub.wanted set, first A and queued B it yields "!loc", A, B; the queue is left empty.
        val sb = StringBuilder(signals())
        if (first != null) sb.append(Note.writeDo(first)).append('\n')
        while (true) {
            val d = todo.poll() ?: break
            sb.append(Note.writeDo(d)).append('\n')
        }
        return sb.toString()
    }

    /**
     * Write errors are ignored; the caller closes the socket regardless.
     */
    private fun send(c: Socket, bytes: ByteArray) {
        try {
            val out = c.getOutputStream()
            out.write(bytes)
            out.flush()
        } catch (_: Exception) {
        }
    }

    /**
     * Returns whether the main looper accepted the block.
     */
    private fun post(block: () -> Unit): Boolean = ui.post(block)
}
