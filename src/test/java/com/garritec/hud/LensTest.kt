/*
 * Drives MainActivity under Robolectric with key events while a Phone client talks to the running
 * link on loopback, and checks what the head, title, body and foot views show. Each test builds a
 * fresh activity, then pulls once so work queued by an earlier test can't leak into its
 * assertions. A hold is a down and an up with fake time idled between them, so press length rests
 * on the main looper's clock.
 */
package com.garritec.hud

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

/** The lens as Android starts it, with notes and work crossing the real link. */
@RunWith(RobolectricTestRunner::class)
class LensTest {
    private lateinit var a: MainActivity
    private lateinit var phone: Phone

    @Before fun start() {
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The phone client is given the link's own key in the URL query.
        phone = Phone("http://127.0.0.1:${Link.PORT}/?k=" + Hub.link(a)!!.key)
        phone.run(listOf("pull"))   // work left from an earlier test
    }

    /**
     * Runs the main-looper tasks that fall due within ms of fake time; delayed work such as hold
     * detection advances only through this.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Idling holdMs between down and up decides whether the press is a tap or a hold; hold uses
     * 600 ms, tap none.
     */
    private fun key(code: Int, holdMs: Long = 0) {
        a.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)); idle(holdMs)
        a.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code)); idle()
    }
    private fun tap() = key(KeyEvent.KEYCODE_ENTER)
    private fun hold() = key(KeyEvent.KEYCODE_ENTER, 600)
    private fun next() = key(KeyEvent.KEYCODE_DPAD_RIGHT)
    private fun back() = key(KeyEvent.KEYCODE_DPAD_LEFT)
    /**
     * Each string is one note whose space-separated words become Phone arguments, and notes are
     * joined by "+". For example, ("a b", "c") becomes [note, a, b, +, c] once the trailing "+" is
     * dropped. The post must get 200.
     */
    private fun notes(vararg n: String) { assertEquals(200, phone.run(listOf("note") + n.flatMap { it.split(' ') + "+" }.dropLast(1)).first); idle() }

    /**
     * Three notes arrive but only the two with big are counted (1/2), newest first, so Bob's card
     * leads.
     */
    @Test fun notesBecomeCardsToBrowse() {
        notes("app.a A Ann hello big", "app.b B Bob hey big", "app.c C Cy quiet")
        assertEquals("◆ Bob  (1/2)", text(R.id.head))
        assertEquals("hey", text(R.id.body))
        // Next leaves the card for the list, with the pointer first on Bob, then on Ann; tap opens
        // Ann as card 2.
        next(); assertTrue(text(R.id.body).startsWith("▸ Bob: hey\n  Ann: hello"))
        next(); assertTrue(text(R.id.body).contains("▸ Ann"))
        tap(); assertEquals("◆ Ann  (2/2)", text(R.id.head))
        back(); assertEquals("◆ HUD 커넥터", text(R.id.head))
        assertEquals("휴대폰이 붙어 있습니다", text(R.id.title))
        // The rules screen is not left for a new note.
        next(); notes("app.d D Di news big"); assertEquals("◆ 알림 규칙", text(R.id.head))
    }

    /**
     * Tapping the only card clears it, returns home and queues a drop line for the phone, keyed as
     * the phone named the note.
     */
    @Test fun tapClearsAndTellsThePhone() {
        notes("app.a A Ann hello big")
        tap()
        assertEquals("◆ HUD 커넥터", text(R.id.head))
        assertTrue(phone.run(listOf("pull")).second.startsWith("drop\tp"))
    }

    /**
     * Only Bob's note carries the reply flag, so the hold on Ann's card is refused first.
     */
    @Test fun holdRepliesByVoice() {
        notes("app.a A Ann hello big", "app.b B Bob hey big reply")
        // Refused: the note can't be answered, then no recognizer.
        next(); next(); tap(); hold()
        assertEquals("이 알림에는 답장할 수 없습니다", text(R.id.foot))
        // Back on Bob's card, the hold passes the reply check but meets no recognizer.
        next(); tap(); hold()
        assertEquals("이 안경에는 음성 인식이 없습니다", text(R.id.foot))

        // A service answering RecognitionService's interface makes recognition count as available.
        val c = ComponentName("rec", "rec.Service")
        shadowOf(a.packageManager).apply {
            addServiceIfNotPresent(c); addIntentFilterForService(c, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        hold()   // asks for the microphone
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        // With the permission granted, the next hold starts listening.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        hold(); hear { triggerOnPartialResults(words("잘")) }
        assertEquals("잘", text(R.id.body))
        // A final text of only spaces counts as hearing nothing.
        hear { triggerOnResults(words("   ")) }
        assertEquals("아무 말도 못 들었습니다", text(R.id.foot))
        hold(); hear { triggerOnError(SpeechRecognizer.ERROR_NO_MATCH) }
        assertEquals("말을 알아듣지 못했습니다", text(R.id.foot))
        // Recognized text goes to the phone as a reply work line.
        hold(); hear { triggerOnResults(words("잘 지내")) }
        assertTrue(phone.run(listOf("pull")).second.startsWith("reply\tp"))
        assertTrue(text(R.id.foot).startsWith("보냈습니다: 잘 지내"))
    }

    private fun words(s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s)) }
    /**
     * Drives the latest recognizer's shadow, then idles so the lens catches up.
     */
    private fun hear(f: ShadowSpeechRecognizer.() -> Unit) { shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).f(); idle() }

    /**
     * From home, next reaches the rules screen listing app A; each tap cycles its show setting.
     * The third tap's SOME is read back by a new activity, so the rule outlives the activity.
     */
    @Test fun rulesCycleAndAreKept() {
        notes("app.a A Ann hello big")
        back(); next()
        assertEquals("▸ A", text(R.id.body))
        tap(); tap()   // some -> none -> all
        assertEquals(Rule.Show.ALL, Store(a).rules().of("app.a")?.show)
        tap()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Rule.Show.SOME, Store(again).rules().of("app.a")?.show)
    }

    /**
     * A hold on home opens key learning; the two nexts and the hold's ENTER are counted by key
     * code, and BACK returns home.
     */
    @Test fun holdOnPairLearnsKeys() {
        hold(); next(); next()
        assertEquals("▲ 입력 배우기", text(R.id.head))
        val name = KeyEvent::keyCodeToString
        assertEquals("${name(KeyEvent.KEYCODE_DPAD_RIGHT)} × 2\n${name(KeyEvent.KEYCODE_ENTER)} × 1", text(R.id.body))
        key(KeyEvent.KEYCODE_BACK)
        assertEquals("◆ HUD 커넥터", text(R.id.head))
    }
}
