package com.garritec.hud

/**
 * The wire form between phone and glasses: lines of tab-separated fields.
 *
 *   KEY  APP  LABEL  TITLE  BODY  [big]  [reply]      a note, in the body of POST /n
 *   act ID LINE · drop KEY · reply KEY TEXT            work for the phone, in replies
 */
object Note {

    data class Item(
        val key: String,         // the phone's id of the notification
        val app: String,         // package name
        val label: String,       // the app's display name
        val title: String,
        val body: String,
        val big: Boolean = false,
        val canReply: Boolean = false,
    )

    sealed class Do {
        data class Act(val id: String, val line: String) : Do()
        data class Drop(val key: String) : Do()
        data class Reply(val key: String, val text: String) : Do()
    }

    /** Bad lines (too few fields, no key or no app) are skipped. */
    fun read(text: String): List<Item> = text.split('\n').mapNotNull { raw ->
        val f = raw.trimEnd('\r').split('\t')
        if (f.size < 5 || f[0].isBlank() || f[1].isBlank()) return@mapNotNull null
        val flags = f.drop(5)
        Item(f[0], f[1], f[2], f[3], f[4], "big" in flags, "reply" in flags)
    }

    fun writeDo(d: Do): String = when (d) {
        is Do.Act -> "act\t${d.id}\t${flat(d.line)}"
        is Do.Drop -> "drop\t${flat(d.key)}"
        is Do.Reply -> "reply\t${flat(d.key)}\t${flat(d.text)}"
    }

    /** Tabs and line breaks would split the line. */
    private fun flat(s: String) = s.replace(Regex("[\t\r\n]"), " ")

    /** "LAT,LON" -> "LAT,LON NOW" (where and when); null unless both are numbers in range. */
    fun readLoc(text: String, now: Long): String? {
        val f = text.trim().split(',').map { it.trim() }
        if (f.size != 2) return null
        val lat = f[0].toDoubleOrNull() ?: return null
        val lon = f[1].toDoubleOrNull() ?: return null
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        return "${f[0]},${f[1]} $now"
    }
}
