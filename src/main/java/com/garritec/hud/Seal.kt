package com.garritec.hud

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The link's locks: keys drawn from the pairing key, signed requests with a replay gate,
 * a per-address door, and sealed (AES-GCM) bodies as one Base64 text.
 */
object Seal {
    /** How far a request's time may stray from ours, and how long its nonce is remembered. */
    const val WINDOW = 60_000L

    enum class Verdict { OK, STALE, REPLAY, BAD }

    /** One key to sign, one to seal; the pairing key itself never goes on the wire. */
    class Keys(key: String) {
        val sign = mac(key.toByteArray(), "glim-sign".toByteArray())
        val seal = mac(key.toByteArray(), "glim-seal".toByteArray())
    }

    private fun mac(k: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(k, "HmacSHA256")); doFinal(data) }

    /** The signature the phone puts in x-glim-sig: hex HMAC of method, target, ts, nonce and body. */
    fun sign(keys: Keys, method: String, target: String, ts: Long, nonce: String, body: String): String =
        mac(keys.sign, "$method\n$target\n$ts\n$nonce\n$body".toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Checks signatures and lets each nonce through once inside the window. */
    class Guard(private val keys: Keys) {
        private val seen = HashMap<String, Long>()

        @Synchronized
        fun check(method: String, target: String, ts: Long, nonce: String, body: String, sig: String, now: Long): Verdict {
            if (Math.abs(now - ts) > WINDOW) return Verdict.STALE
            if (nonce.isEmpty() || !Pairing.matches(sign(keys, method, target, ts, nonce, body), sig)) return Verdict.BAD
            // A nonce older than the window can't come back unrefused as stale, so it is forgotten.
            seen.values.removeIf { now - it > WINDOW }
            return if (seen.put(nonce, ts) != null) Verdict.REPLAY else Verdict.OK
        }
    }

    /** FAILS failures within WINDOW shut an address out for SHUT ms; a pass clears it. */
    class Door {
        private class Count(var n: Int, var since: Long, var until: Long = 0)
        private val by = HashMap<String, Count>()

        @Synchronized fun closed(ip: String, now: Long): Boolean = (by[ip]?.until ?: 0) > now

        @Synchronized fun fail(ip: String, now: Long) {
            val c = by.getOrPut(ip) { Count(0, now) }
            if (now - c.since > WINDOW) { c.n = 0; c.since = now }
            if (++c.n >= FAILS) { c.until = now + SHUT; c.n = 0 }
        }

        @Synchronized fun pass(ip: String) { by.remove(ip) }

        companion object { const val FAILS = 5; const val SHUT = 5 * 60_000L }
    }

    private val rnd = SecureRandom()

    fun seal(keys: Keys, text: String): String {
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        val c = aes(Cipher.ENCRYPT_MODE, keys, GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + c.doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    /** Null for anything that isn't a sealed text of this key, or was changed on the way. */
    fun open(keys: Keys, body: String): String? = try {
        val b = Base64.getDecoder().decode(body.trim())
        String(aes(Cipher.DECRYPT_MODE, keys, GCMParameterSpec(128, b, 0, 12)).doFinal(b, 12, b.size - 12), Charsets.UTF_8)
    } catch (_: Exception) {
        null
    }

    private fun aes(mode: Int, keys: Keys, iv: GCMParameterSpec): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(keys.seal, "AES"), iv) }
}
