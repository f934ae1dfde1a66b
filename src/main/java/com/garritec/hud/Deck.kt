package com.garritec.hud

/**
 * The cards on the lens. Notes of one conversation (same app and title) share a card;
 * the newest card comes first, and a card lives LIFE after its last note.
 */
object Deck {
    const val LIFE = 10 * 60_000L
    /** Characters in one lens line. */
    const val WIDTH = 34
    /** Notes a card keeps of its conversation. */
    const val KEEP = 4

    data class Card(
        val group: String,
        val app: String,
        val who: String,                 // the sender (title), else the app's label
        val last: Note.Item,
        val notes: List<Note.Item>,      // oldest first, last among them
        val at: Long,                    // when the last note came
    )

    fun put(cards: List<Card>, n: Note.Item, now: Long): List<Card> {
        val g = n.app + "\t" + n.title
        // A note the phone sends again under its key replaces the old one.
        val notes = ((cards.firstOrNull { it.group == g }?.notes ?: emptyList())
            .filter { it.key != n.key } + n).takeLast(KEEP)
        return listOf(Card(g, n.app, n.title.ifBlank { n.label }, n, notes, now)) + drop(cards, g)
    }

    fun sweep(cards: List<Card>, now: Long): List<Card> = cards.filter { now - it.at < LIFE }

    fun drop(cards: List<Card>, group: String): List<Card> = cards.filter { it.group != group }

    fun list(cards: List<Card>, pick: Int): List<String> = cards.mapIndexed { i, c ->
        (if (i == pick) "▸ " else "  ") + clip("${c.who}: ${c.last.body}", WIDTH)
    }

    /** The title, then the conversation's bodies, oldest first. */
    fun lines(c: Card): List<String> = wrap(c.last.title) + c.notes.flatMap { wrap(it.body) }

    fun clip(s: String, n: Int): String = if (s.length <= n) s else s.take(n - 1) + "…"

    /** Breaks at spaces where it can and through a word longer than a line. */
    fun wrap(s: String): List<String> = s.split('\n').flatMap { para ->
        val out = ArrayList<String>()
        var line = ""
        for (w in para.split(' ').filter { it.isNotEmpty() }) {
            var word = w
            if (line.isNotEmpty() && line.length + 1 + word.length <= WIDTH) { line += " $word"; continue }
            if (line.isNotEmpty()) out += line
            while (word.length > WIDTH) { out += word.take(WIDTH); word = word.drop(WIDTH) }
            line = word
        }
        if (line.isNotEmpty()) out += line
        out
    }
}
