package com.garritec.hud

/** Which of this device's addresses the phone should call. */
object Net {
    data class Addr(val name: String, val host: String, val up: Boolean, val lo: Boolean)

    /** An up, non-loopback, non-link-local address: IPv4 first, then Wi-Fi (wlan*) first. */
    fun pick(all: List<Addr>): String? = all
        .filter { it.up && !it.lo && !it.host.startsWith("169.254.") && !it.host.lowercase().startsWith("fe80") }
        .sortedWith(compareBy({ ':' in it.host }, { !it.name.startsWith("wlan") }))
        .firstOrNull()?.host?.let { if (':' in it) "[$it]" else it }
}
