package com.garritec.hud

import java.security.SecureRandom
import java.util.Random

/**
 * Pairing key helpers: minting a key, comparing a presented key against the
 * stored one, and formatting it as a URL or for reading off a screen.
 */
object Pairing {

    const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"   // no 0/O/1/I/L
    const val LENGTH = 24

    /** A random 24-char key drawn from [ALPHABET]. */
    fun newKey(rnd: Random = SecureRandom()): String =
        buildString {
            repeat(LENGTH) { append(ALPHABET[rnd.nextInt(ALPHABET.length)]) }
        }

    /** Constant-time-ish equality so the key can't be pried out byte by byte. */
    fun matches(expected: String, given: String?): Boolean {
        given ?: return false
        if (expected.isEmpty()) return false
        var diff = expected.length xor given.length
        for (i in expected.indices) {
            val a = expected[i].code
            val b = if (i < given.length) given[i].code else 0
            diff = diff or (a xor b)
        }
        return diff == 0
    }

    /** Encodes host + port + key in one string. */
    fun url(host: String, port: Int, key: String) = "http://$host:$port" + "" + key

    /** Groups of 4 joined by dashes. */
    fun pretty(key: String) = key.chunked(4).joinToString("-")
}
