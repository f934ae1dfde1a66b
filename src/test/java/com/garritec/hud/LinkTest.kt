/*
 * Exercises the link over real HTTP on loopback with Phone, which signs requests and seals bodies,
 * and reads Hub's state directly. start takes Hub's link and pulls once to empty work left by
 * earlier tests. The tests cover signatures and replays, the per-address door, notes reaching a
 * watcher, the queue cap, waiting pulls, task results and location.
 */
package com.garritec.hud

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** What the phone calls on Hub's link, signed and sealed as the phone does it. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var link: Link
    private lateinit var phone: Phone

    @Before fun start() {
        link = Hub.link(ctx)!!
        phone = Phone("http://127.0.0.1:${Link.PORT}/?k=" + link.key)
        pull()
    }

    /** Work for the phone, less the ask for location that an earlier test may have left. */
    private fun pull(wait: Int = 0) = phone.run(listOf("pull", "$wait")).second.removePrefix("!loc\n")

    /**
     * good is signed once and kept, so it can be sent twice to test the replay gate.
     */
    @Test fun onlySignedRequestsPass() {
        val good = phone.signed("GET", "/", "")
        assertEquals(200 to "glim-hud ok", phone.call("GET", "/"))
        // The raw answer to a signed GET carries no plain "ok", so call must be opening a sealed
        // reply.
        val (code, sealed) = phone.raw("GET", "/", phone.signed("GET", "/", ""), "")
        assertTrue(code == 200 && !sealed.contains("ok"))
        // A timestamp two minutes old lies outside Seal.WINDOW of 60 s.
        assertEquals(401, phone.raw("GET", "/", phone.signed("GET", "/", "", ts = System.currentTimeMillis() - 120_000), "").first)
        assertEquals(200, phone.raw("GET", "/", good, "").first)
        assertEquals(401, phone.raw("GET", "/", good, "").first)                              // replayed
        assertEquals(401, phone.raw("GET", "/", good + ("x-glim-n" to "other"), "").first)    // signed for another nonce
        // Sending the pairing key itself in a header gets 426, apart from the 401 for a missing
        // signature.
        assertEquals(426, phone.raw("GET", "/", mapOf("x-glim-key" to link.key), "").first)
        assertEquals(401, phone.raw("GET", "/", emptyMap(), "").first)
        val bad = "not sealed"
        // A signed POST marked sealed whose body doesn't open gets 400.
        assertEquals(400, phone.raw("POST", "/n", phone.signed("POST", "/n", bad) + ("x-glim-seal" to "1"), bad).first)
        // Failures from one address shut it out; the others still get through.
        repeat(Seal.Door.FAILS) { assertEquals(401, phone.raw("GET", "/", emptyMap(), "", from = "127.0.0.2").first) }
        assertEquals(429, phone.raw("GET", "/", phone.signed("GET", "/", ""), "", from = "127.0.0.2").first)
        assertEquals(200 to "glim-hud ok", phone.call("GET", "/"))
        assertEquals(404, phone.call("GET", "/nowhere").first)
        assertTrue(Hub.phoneOn())
    }

    @Test fun notesReachTheWatcherAndRepliesCarryWork() {
        val got = ArrayList<Note.Item>()
        Hub.watch(object : Link.Watcher {
            override fun came(notes: List<Note.Item>) { got += notes }
            override fun linked(on: Boolean) {}
        })
        // Pushed before the notes are posted, this drop comes back in the answer to that post.
        link.push(Note.Do.Drop("k0"))
        val reply = phone.run(listOf("note", "app.a", "A", "Ann", "hi", "big", "+", "app.b", "B", "Bob", "yo", "reply"))
        assertEquals(200 to "drop\tk0\n", reply.copy(second = reply.second.removePrefix("!loc\n")))
        // The watcher's callback is only checked after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        // Ann's note has big, Bob's has reply; both come from the trailing flags.
        assertEquals(listOf("Ann" to true, "Bob" to false), got.map { it.title to it.big })
        assertTrue(got[1].canReply)
        // The queue keeps the newest QUEUE_MAX.
        repeat(Link.QUEUE_MAX + 1) { link.push(Note.Do.Drop("k$it")) }
        val lines = pull().lines().filter { it.isNotEmpty() }
        assertEquals(Link.QUEUE_MAX, lines.size)
        assertEquals("drop\tk1", lines[0])
    }

    @Test fun pullWaitsForWork() {
        var reply: String? = null
        // pull with wait 10 must block until the push 300 ms later; join bounds the test at 5 s.
        val t = thread { reply = pull(10) }
        Thread.sleep(300)
        link.push(Note.Do.Reply("k1", "on my way"))
        t.join(5_000)
        assertEquals("reply\tk1\ton my way\n", reply)
    }

    @Test fun tasksComeBackWithTheirResult() {
        // Blank text gets no id.
        assertNull(Hub.send(ctx, " "))
        val id = Hub.send(ctx, "call home")!!
        assertEquals("act\t$id\tcall home\n", pull())
        // A done with ok and "dialed" reads back as "1 dialed".
        phone.run(listOf("done", id, "ok", "dialed"))
        assertEquals("1 dialed", Hub.result(id))
        // An unsealed body is read to its Content-Length in bytes.
        val q = "/done?id=$id&ok=1"
        // Multibyte UTF-8 text has more bytes than characters, and the whole text still arrives.
        assertEquals(200, phone.raw("POST", q, phone.signed("POST", q, "걸었음"), "걸었음").first)
        assertEquals("1 걸었음", Hub.result(id))
    }

    @Test fun locationIsAskedForAndKept() {
        // want queues the !loc ask; a valid fix is kept with a time after it, and an unparseable
        // one leaves the spot as it was.
        Hub.want()
        assertEquals("!loc\n", phone.run(listOf("want")).second)
        phone.run(listOf("loc", "37.56,126.97"))
        assertTrue(Hub.spot!!.startsWith("37.56,126.97 "))
        phone.run(listOf("loc", "north"))
        assertTrue(Hub.spot!!.startsWith("37.56,126.97 "))
    }
}
