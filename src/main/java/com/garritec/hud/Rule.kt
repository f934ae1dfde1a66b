package com.garritec.hud

/**
 * How notifications from each app get handled: per-app rules, optional quiet
 * hours, and a `rest` default for anything that has no rule.
 */
object Rule {

    enum class Show { ALL, SOME, NONE }

    data class One(
        val app: String,
        val show: Show = Show.ALL,
        val words: List<String> = emptyList(),   // for SOME: only these get through
        val quiet: Boolean = false,
    )

    data class Quiet(val from: Int, val to: Int) {   // minutes after midnight
        fun covers(minuteOfDay: Int): Boolean =
            if (from <= to) minuteOfDay in from until to
            else minuteOfDay >= from || minuteOfDay < to   // wraps midnight

        override fun toString() = "Quiet(from=$from" + "" + "$to)"
    }

    /**
     * The whole book. `rest` is the default for anything you haven't listed;
     * it defaults to SOME.
     */
    data class Book(
        val rules: List<One> = emptyList(),
        val quiet: Quiet? = null,
        val rest: Show = Show.SOME,
    ) {
        fun of(app: String) = rules.firstOrNull { it.app == app }
    }

    enum class Verdict { SHOW, SILENT, HIDE }

    /**
     * Decide what to do with one arriving notification.
     *
     * While walking, only big notifications or ones matching a listed app's
     * words get through. During quiet hours, non-big notifications are silent.
     * A rule marked quiet is always silent.
     */
    fun judge(book: Book, n: Note.Item, minuteOfDay: Int = -1, walking: Boolean = false): Verdict {
        val one = book.of(n.app)
        val shown = when (one?.show ?: book.rest) {
            Show.NONE -> false
            Show.ALL -> true
            // No words under SOME: only big notifications get through.
            Show.SOME -> {
                val words = one?.words ?: emptyList()
                if (words.isEmpty()) n.big else hits(n, words)
            }
        }
        if (!shown) return Verdict.HIDE
        // Walking: only big ones or a listed app's word matches pass.
        if (walking && !n.big && (one == null || one.words.isEmpty() || !hits(n, one.words))) return Verdict.HIDE
        // Quiet hours silence everything that isn't big.
        if (book.quiet?.let { minuteOfDay >= 0 && it.covers(minuteOfDay) } == true && !n.big) {
            return Verdict.SILENT
        }
        return if (one?.quiet == true) Verdict.SILENT else Verdict.SHOW
    }

    /**
     * True if any non-blank word occurs in the title or body, case-folded.
     */
    internal fun hits(n: Note.Item, words: List<String>): Boolean {
        val hay = "${n.title} ${n.body}".lowercase()
        return words.any { it.isNotBlank() && hay.contains(it.lowercase()) }
    }

    // ---- on-disk form: just lines of text, easy to read and edit by hand ----
    //
    //   rest none          (default for anything unlisted)
    //   quiet 1320 420
    //   app com.slack some work,lunch quiet
    //   app com.whatsapp.w4b all
    //   app com.facebook.orca none
    //
    fun write(b: Book): String {
        val sb = StringBuilder()
        sb.appendLine("rest ${b.rest.name.lowercase()}")
        b.quiet?.let { sb.appendLine("quiet ${it.from} ${it.to}") }
        b.rules.forEach { one ->
            sb.append("app ${one.app} ${one.show.name.lowercase()}")
            if (one.words.isNotEmpty()) sb.append(" ${one.words.joinToString(",")}")
            if (one.quiet) sb.append(" quiet")
            sb.appendLine()
        }
        return sb.toString()
    }

    fun read(text: String): Book {
        var quiet: Quiet? = null
        val rules = mutableListOf<One>()
        var rest = Show.SOME   // default for unlisted apps
        text.split('\n').forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEach
            val parts = line.split(' ').filter { it.isNotBlank() }
            when (parts.firstOrNull()) {
                "rest" -> showOf(parts.getOrNull(1))?.let { rest = it }
                "quiet" -> {
                    val f = parts.getOrNull(1)?.toIntOrNull(); val t = parts.getOrNull(2)?.toIntOrNull()
                    if (f != null && t != null && f in 0..1439 && t in 0..1439) quiet = Quiet(f, t)
                }
                "app" -> {
                    val app = parts.getOrNull(1) ?: return@forEach
                    val show = showOf(parts.getOrNull(2)) ?: Show.ALL
                    val tail = parts.drop(3)
                    val isQuiet = "quiet" in tail
                    val words = tail.filter { it != "quiet" }.joinToString(" ").split(',').map { it.trim() }.filter { it.isNotEmpty() }
                    rules += One(app, show, words, isQuiet)
                }
            }
        }
        return Book(rules, quiet, rest)
    }

    private fun showOf(s: String?) = when (s?.lowercase()) {
        "all" -> Show.ALL; "some" -> Show.SOME; "none" -> Show.NONE; else -> null
    }

    /** Replace one app's rule; the new rule goes to the end. */
    fun set(b: Book, r: One): Book = b.copy(rules = b.rules.filter { it.app != r.app } + r)

    /** One line summary. label defaults to the app's last name segment. */
    fun say(r: One, label: String = ""): String {
        val name = label.ifBlank { r.app.substringAfterLast('.') }
        val what = when (r.show) {
            Show.NONE -> ""
            Show.ALL -> ""
            Show.SOME -> if (r.words.isEmpty()) "" else r.words.joinToString(",") + ""
        }
        return name + "" + what + if (r.quiet) "" else ""
    }
}
