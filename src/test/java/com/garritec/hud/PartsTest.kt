/*
 * Unit tests of pure functions, run without Android: note parsing, sealing, address choice, card
 * grouping and expiry, wrist words and rule judging. n builds a note whose label is the app name
 * upper-cased.
 */
package com.garritec.hud

import com.garritec.kit.Wrist
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that the jobs rest on, where a branch could go wrong. */
class PartsTest {
    private fun n(key: String, app: String, title: String, body: String = "", big: Boolean = false) =
        Note.Item(key, app, app.uppercase(), title, body, big)

    @Test fun noteReadSkipsBadLines() {
        // Line two has a blank key and line three only four fields, so only k1 and k4 remain; k4's
        // trailing \r is trimmed, so its reply flag still reads.
        val got = Note.read("k1\ta\tA\tT\tB\tbig\n\tb\tB\tT\tB\nk3\tc\tC\tT\nk4\td\tD\tT\tB\treply\r\n")
        assertEquals(listOf("k1" to true, "k4" to false), got.map { it.key to it.big })
        assertEquals(true, got[1].canReply)
        // Latitude 91 is out of range.
        assertNull(Note.readLoc("91,0", 0))
    }

    @Test fun sealOpensOnlyItsOwnUntouchedText() {
        val k = Seal.Keys(Pairing.newKey())
        val s = Seal.seal(k, "안녕")
        assertEquals("안녕", Seal.open(k, s))
        // Changing the last byte breaks the GCM tag, so open returns null; a different key fails
        // the same way.
        val b = java.util.Base64.getDecoder().decode(s).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertNull(Seal.open(k, java.util.Base64.getEncoder().encodeToString(b)))
        assertNull(Seal.open(Seal.Keys(Pairing.newKey()), s))
    }

    @Test fun netPicksAnUpWifiV4First() {
        val eth = Net.Addr("eth0", "10.0.0.2", true, false)
        val wlan = Net.Addr("wlan0", "192.168.1.5", true, false)
        val v6 = Net.Addr("wlan0", "fd00::5", true, false)
        // IPv4 sorts ahead of IPv6, then wlan ahead of eth; with wlan down, eth wins. Once
        // loopback and fe80 are filtered out, only IPv6 remains, and it comes back in brackets.
        assertEquals("192.168.1.5", Net.pick(listOf(v6, eth, wlan)))
        assertEquals("10.0.0.2", Net.pick(listOf(v6, eth, wlan.copy(up = false))))
        assertEquals("[fd00::5]", Net.pick(listOf(v6, Net.Addr("lo", "127.0.0.1", true, true), Net.Addr("wlan0", "fe80::1", true, false))))
        assertNull(Net.pick(listOf(Net.Addr("lo", "127.0.0.1", true, true))))
    }

    @Test fun deckGroupsConversationsAndExpires() {
        // Ann in chat and Ann in mail get separate cards because the group is app plus title; the
        // third note moves chat back to the front.
        var d = Deck.put(emptyList(), n("1", "chat", "Ann", "hi"), 0)
        d = Deck.put(d, n("2", "mail", "Ann", "bill"), 1)
        d = Deck.put(d, n("3", "chat", "Ann", "there"), 2)
        assertEquals(listOf("chat" to listOf("hi", "there"), "mail" to listOf("bill")), d.map { it.app to it.notes.map { n -> n.body } })
        // At 1 + LIFE, mail (at 1) is exactly LIFE old and fails the strict check, while chat (at
        // 2) stays.
        assertEquals(listOf("chat"), Deck.sweep(d, 1 + Deck.LIFE).map { it.app })
        assertEquals(listOf("Ann", "hi", "there"), Deck.lines(d[0]))
        // A word of exactly WIDTH fills its line, so "a" can't join it.
        assertEquals(listOf("a".repeat(Deck.WIDTH), "a b"), Deck.wrap("a".repeat(Deck.WIDTH) + " a b"))
    }

    @Test fun wristKnowsOnlyItsFourWords() {
        assertEquals("hold", Wrist.word(Wrist.parse(" HOLD ")!!))
        listOf("", "tapx", "swipe").forEach { assertNull(Wrist.parse(it)) }
    }

    @Test fun judgeWeighsRulesRestQuietAndWalking() {
        val book = Rule.read("rest none\nquiet 1320 420\napp chat some lunch\napp news all quiet\n")
        assertEquals(book, Rule.read(Rule.write(book)))
        val j = { n: Note.Item, m: Int, w: Boolean -> Rule.judge(book, n, m, w) }
        // The test expects "rest none" to hide an app with no rule even when big, and chat's
        // "some" to show only a title holding lunch in any case.
        assertEquals(Rule.Verdict.HIDE, j(n("1", "other", "t", big = true), 600, false))
        assertEquals(Rule.Verdict.SHOW, j(n("1", "chat", "Lunch?"), 600, false))
        assertEquals(Rule.Verdict.HIDE, j(n("1", "chat", "hello"), 600, false))
        // The test expects 1400 to fall in the quiet span and 600 not; there, chat's match comes
        // silent.
        assertEquals(Rule.Verdict.SILENT, j(n("1", "chat", "lunch"), 1400, false))
        // news, marked all quiet, comes silent, and while walking it is hidden, yet chat's lunch
        // still shows.
        assertEquals(Rule.Verdict.SILENT, j(n("1", "news", "x"), 600, false))
        assertEquals(Rule.Verdict.HIDE, j(n("1", "news", "x"), 600, true))
        assertEquals(Rule.Verdict.SHOW, j(n("1", "chat", "lunch"), 600, true))
    }
}
