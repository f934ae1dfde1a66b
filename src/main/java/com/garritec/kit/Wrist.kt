package com.garritec.kit

/** The words the wrist face takes: one key press each. */
object Wrist {
    enum class Press { TAP, NEXT, BACK, HOLD }

    /** Trimmed, any case; null for a word the wrist doesn't know. */
    fun parse(word: String): Press? = Press.entries.firstOrNull { it.name.equals(word.trim(), ignoreCase = true) }

    fun word(d: Press): String = d.name.lowercase()
}
