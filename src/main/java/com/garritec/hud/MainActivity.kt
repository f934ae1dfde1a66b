/*
 * Runs a notification display on the lens as a small state machine over five stages, driven by the
 * phone link and by key presses. Notes from the Hub watcher are posted to the main thread,
 * filtered through the rule book and merged into the card deck. A two-second tick sweeps expired
 * cards and recomputes the linked flag from the link's last phone contact. Keys become tap, hold,
 * next and back actions whose meaning depends on the stage. Every state change ends in draw(),
 * which rebuilds all text views from the fields.
 */
package com.garritec.hud

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.garritec.kit.HudWrap

/**
 * Notification cards on the HUD lens.
 * Tap = clear; hold = reply by voice; swipe = step through.
 * The QR that joins the phone only appears on the pair screen until a phone is linked.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var vHead: TextView
    private lateinit var vTitle: TextView
    private lateinit var vBody: TextView
    private lateinit var vFoot: TextView
    private lateinit var vQr: ImageView

    /**
     * All watcher and speech callbacks post through this main-thread handler, so the state fields
     * are only touched on one thread. It also carries the tick, the hold timer and the delayed
     * clearing of the sent message, all of which onDestroy removes.
     */
    private val ui = Handler(Looper.getMainLooper())

    private enum class Stage { PAIR, CARDS, LIST, RULES, REPLY }

    private lateinit var store: Store
    private lateinit var link: Link
    private var hear: Hear? = null

    private var stage = Stage.PAIR
    private var cards: List<Deck.Card> = emptyList()
    private var book: Rule.Book = Rule.Book()
    /**
     * Index into cards shared by the CARDS, LIST and REPLY stages; each path that shrinks the deck
     * resets it to 0 when it falls out of range.
     */
    private var pick = 0
    /**
     * Index into seen(), not into book.rules.
     */
    private var rulePick = 0
    private var heard = ""
    /**
     * One-line message shown in the card footer; any value not starting with the sent prefix also
     * turns the header to the hot colour.
     */
    private var note = ""
    private var linked = false
    /**
     * Set once holdRun has fired, so the matching key-up does not also count as a tap.
     */
    private var held = false
    private var learning = false
    /**
     * Insertion-ordered counts of key names for the learning screen, capped at 20 entries by
     * count().
     */
    private val learn = LinkedHashMap<String, Int>()

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.hud)
        HudWrap.attach(this)

        vHead  = findViewById(R.id.head)
        vTitle = findViewById(R.id.title)
        vBody  = findViewById(R.id.body)
        vFoot  = findViewById(R.id.foot)
        vQr    = findViewById(R.id.qr)

        store = Store(this)
        // The saved rules are loaded before the watcher is registered, so the first notes are
        // judged against them.
        book = store.rules()
        hear = Hear(this)

        // Join through the Hub when it is up; otherwise fall back to
        // QR pairing with the stored key.
        link = Hub.link(this) ?: Link(store.key()).also {
            // This message stays visible as an alert until another action replaces the note.
            note = "자리(8724)를 열지 못했습니다. 앱을 다시 켜 보세요"
        }
        Hub.watch(object : Link.Watcher {
            override fun came(notes: List<Note.Item>) { ui.post { onNotes(notes) } }
            // This callback only ever turns linked on, and it leaves PAIR only the first time;
            // turning it off is left to the tick.
            override fun linked(on: Boolean) { ui.post { if (on && !linked) { linked = true; if (stage == Stage.PAIR) stage = Stage.CARDS; draw() } } }
        })

        ui.post(tick)
        draw()
    }

    override fun onDestroy() {
        // Removing all callbacks also stops the tick, which would otherwise keep rescheduling
        // itself.
        Hub.watch(null); hear?.stop(); ui.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // ────────────────────────────────────────────────────────────────
    // ── Notes ───────────────────────────────────────────────────────
    // ────────────────────────────────────────────────────────────────

    private fun onNotes(ns: List<Note.Item>) {
        val now = System.currentTimeMillis()
        val c = java.util.Calendar.getInstance()
        // Minutes since midnight: at 14:35 this is 14 * 60 + 35 = 875, passed with the walking
        // state so rules can depend on both.
        val mins = c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE)
        var added = 0
        for (n in ns) {
            when (Rule.judge(book, n, mins, store.walking())) {
                // SILENT notes still become cards; only HIDE drops a note.
                Rule.Verdict.SHOW, Rule.Verdict.SILENT -> { cards = Deck.put(cards, n, now); added++ }
                Rule.Verdict.HIDE -> Unit
            }
        }
        // Never steal the user out of a reply or out of rule editing.
        if (added > 0 && stage != Stage.REPLY && stage != Stage.RULES) { stage = Stage.CARDS; pick = 0 }
        draw()
    }

    private val tick = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            val before = cards.size
            cards = Deck.sweep(cards, now)
            // Linked means the phone was seen within the last 90 seconds: a last contact 100 s ago
            // gives false. Redraw happens only when the deck or this flag changes.
            val on = (now - link.phoneSeen) < 90_000   // stay linked between beats
            if (pick >= cards.size) pick = 0
            if (cards.size != before || on != linked) { linked = on; draw() }
            ui.postDelayed(this, 2000)
        }
    }

    // ────────────────────────────────────────────────────────────────
    // ── Input ───────────────────────────────────────────────────────
    // A tap key released before HOLD_MS taps; kept down that long it holds.
    // ────────────────────────────────────────────────────────────────

    private val HOLD_MS = 550L
    /**
     * Fires HOLD_MS after the first key-down; if the key is still down, the press counts as a hold
     * instead of a tap.
     */
    private val holdRun = Runnable { held = true; hold() }

    override fun onKeyDown(code: Int, ev: KeyEvent?): Boolean {
        // Every key is counted, even in learning mode, before anything else handles it.
        count(KeyEvent.keyCodeToString(code))
        // In learning mode every key is swallowed and only back leaves. The later key-up of a tap
        // key is suppressed by the learning check in onKeyUp.
        if (learning) { if (code == KeyEvent.KEYCODE_BACK) learning = false; draw(); return true }
        when (Keys.meaning(code)) {
            Keys.Act.TAP -> {
                // Only the first down event of an auto-repeat starts the timer. Released at 300 ms
                // the press is a tap; at 600 ms the hold has already run.
                if ((ev?.repeatCount ?: 0) == 0) {
                    held = false; ui.removeCallbacks(holdRun)
                    ui.postDelayed(holdRun, HOLD_MS)
                }
                return true
            }
            Keys.Act.NEXT -> { next(); return true }
            Keys.Act.BACK -> { back(); return true }
            else -> {}
        }
        // A back key that Keys does not map returns home from any stage but CARDS, where it gets
        // the default handling.
        if (code == KeyEvent.KEYCODE_BACK && stage != Stage.CARDS) { home(); return true }
        return super.onKeyDown(code, ev)
    }

    override fun onKeyUp(code: Int, ev: KeyEvent?): Boolean {
        if (code in Keys.TAP) {
            ui.removeCallbacks(holdRun)
            // Cancelling holdRun first means a release before 550 ms taps; after a hold, held
            // blocks the tap.
            if (!held && !learning) tap()
            held = false
            return true
        }
        return super.onKeyUp(code, ev)
    }

    private fun count(what: String) {
        learn[what] = (learn[what] ?: 0) + 1
        // The oldest-inserted key is evicted first. Counting a known key again keeps its original
        // position, because insertion order ignores re-puts.
        while (learn.size > 20) learn.remove(learn.keys.first())
    }

    private fun tap() {
        when (stage) {
            Stage.PAIR  -> { stage = Stage.CARDS; draw() }           // a look at the cards
            Stage.CARDS -> dropNow()                                 // the current one
            Stage.LIST  -> if (cards.isNotEmpty()) { stage = Stage.CARDS; draw() }
            Stage.RULES -> cycleRule()
            else -> {}
        }
    }

    private fun next() {
        when (stage) {
            Stage.PAIR  -> { stage = Stage.RULES; rulePick = 0; draw() }
            Stage.CARDS -> if (cards.size > 1) { stage = Stage.LIST; pick = 0; draw() }
            // maxOf(1, …) avoids a modulo by zero when the list is empty; the pick wraps from the
            // last item back to 0.
            Stage.LIST  -> { pick = (pick + 1) % maxOf(1, cards.size); draw() }
            Stage.RULES -> { rulePick = (rulePick + 1) % maxOf(1, seen().size); draw() }
            else -> {}
        }
    }

    private fun back() = when (stage) {
        Stage.CARDS       -> { stage = Stage.PAIR; draw() }
        Stage.LIST, Stage.RULES -> home()
        Stage.REPLY       -> { hear?.stop(); stage = Stage.CARDS; draw() }
        else -> {}
    }

    private fun hold() = when (stage) {
        // A hold on the pair screen opens the input-learning overlay.
        Stage.PAIR  -> { learning = true; draw() }
        Stage.CARDS -> reply()
        Stage.LIST  -> { stage = Stage.RULES; rulePick = 0; draw() }
        else -> {}
    }

    /**
     * Returning home always restarts at the first card.
     */
    private fun home() { stage = if (cards.isEmpty()) Stage.PAIR else Stage.CARDS; pick = 0; draw() }

    // ────────────────────────────────────────────────────────────────
    // ── Actions ─────────────────────────────────────────────────────
    // ────────────────────────────────────────────────────────────────

    private fun dropNow() {
        val c = cards.getOrNull(pick) ?: return
        // The phone is told to drop the key of the group's latest note, while the whole group is
        // removed locally.
        link.push(Note.Do.Drop(c.last.key))
        cards = Deck.drop(cards, c.group)
        if (pick >= cards.size) pick = 0
        if (cards.isEmpty()) stage = Stage.PAIR
        draw()
    }

    private fun reply() {
        val c = cards.getOrNull(pick) ?: return
        // Each refusal leaves the stage unchanged and shows the reason in the footer.
        if (!c.last.canReply) { note = "이 알림에는 답장할 수 없습니다"; draw(); return }
        val ears = hear ?: return
        if (!ears.available) { note = "이 안경에는 음성 인식이 없습니다"; draw(); return }

        // Without the microphone, ask for it and wait for the result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            // The grant arrives in onRequestPermissionsResult, which calls reply() again. If the
            // request throws, nothing changes.
            try {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), ASK_MIC)
            } catch (_: Exception) { }
            return
        }

        stage = Stage.REPLY
        heard = ""
        note = ""
        draw()
        // The card is captured here, so the spoken text is sent for this card even if pick changes
        // while listening.
        ears.start("ko-KR", object : Hear.Ears {
            override fun hearing(partial: String) { ui.post { heard = partial; draw() } }
            override fun heard(text: String) { ui.post { send(c, text) } }
            override fun failed(reason: String) { ui.post { note = reason; stage = Stage.CARDS; draw() } }
        })
    }

    /** Replies once the microphone has been granted. */
    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(req, perms, res)
        // Only the first result is checked, since exactly one permission is requested. reply()
        // then re-checks everything against the current pick.
        if (req == ASK_MIC && res.firstOrNull() == PackageManager.PERMISSION_GRANTED) reply()
    }

    private fun send(c: Deck.Card, text: String) {
        val words = text.trim()
        // Blank speech sends nothing and returns to the cards.
        if (words.isEmpty()) { note = "아무 말도 못 들었습니다"; stage = Stage.CARDS; draw(); return }
        link.push(Note.Do.Reply(c.last.key, words))
        cards = Deck.drop(cards, c.group)
        if (pick >= cards.size) pick = 0
        note = "보냈습니다: " + Deck.clip(words, 22)
        stage = if (cards.isEmpty()) Stage.PAIR else Stage.CARDS
        draw()
        // After 3 s the note is cleared only if it is still a sent message, so a newer alert is
        // not wiped.
        ui.postDelayed({ if (note.startsWith("보냈습니다")) { note = ""; draw() } }, 3000)
    }

    private fun cycleRule() {
        val app = seen().getOrNull(rulePick) ?: return
        val one = book.of(app)
        // An app without its own rule cycles from the book's default, book.rest.
        val shown = one?.show ?: book.rest
        val next = when (shown) {
            Rule.Show.ALL  -> Rule.Show.SOME
            Rule.Show.SOME -> Rule.Show.NONE
            Rule.Show.NONE -> Rule.Show.ALL
        }
        // The first change for an app creates its own rule. It is saved at once, so every tap
        // persists.
        book = Rule.set(book, (one ?: Rule.One(app)).copy(show = next))
        store.save(book)
        draw()
    }

    /** Every app worth a rule: what is decided plus what has spoken. */
    private fun seen(): List<String> =
        (book.rules.map { it.app } + cards.map { it.app }).distinct()

    // ────────────────────────────────────────────────────────────────
    // ── Drawing ─────────────────────────────────────────────────────
    // ────────────────────────────────────────────────────────────────

    private fun draw() {
        // && binds tighter than ||, so the header is hot in learning mode or for any note that is
        // not a sent message.
        val alert = learning || note.isNotEmpty() && !note.startsWith("보냈습니다")
        vHead.setTextColor(ContextCompat.getColor(this, if (alert) R.color.lens_hot else R.color.lens_dim))
        // The QR is hidden on every draw; only drawPair shows it again.
        vQr.visibility = View.GONE

        if (learning) {
            vHead.text  = "▲ 입력 배우기"
            vTitle.text = "무엇이든 눌러 보세요"
            val rows = if (learn.isEmpty()) listOf("아직 받은 입력이 없습니다.")
                       else learn.entries.reversed().take(6).map { "${it.key} × ${it.value}" }
            vBody.text = rows.joinToString("\n")
            vFoot.text = "뒤로 가기로 나감"
            return
        }

        when (stage) {
            Stage.PAIR  -> drawPair()
            Stage.CARDS -> drawCard()
            Stage.LIST  -> {
                vHead.text  = "◆ 온 알림 ${cards.size}개"
                vTitle.text = "탭: 보기 · 쓸기: 다음"
                vBody.text  = Deck.list(cards, pick).joinToString("\n")
                vFoot.text  = "길게: 규칙 · 뒤로: 나가기"
            }
            Stage.RULES -> drawRules()
            Stage.REPLY -> {
                val c = cards.getOrNull(pick)
                vHead.text  = "◆ 답장 · " + (c?.who ?: "")
                vTitle.text = "듣고 있습니다"
                vBody.text  = if (heard.isBlank()) "말하면 그대로 보냅니다."
                              else Deck.wrap(heard).joinToString("\n")
                vFoot.text  = "뒤로 쓸기: 그만두기"
            }
        }
    }

    private fun drawPair() {
        val url = link.url()
        vHead.text = "◆ HUD 커넥터"
        // Without a link URL no QR can be built, so only the Wi-Fi message is shown.
        if (url == null) {
            vTitle.text = "Wi-Fi 에 붙어 있지 않습니다"
            vBody.text  = "안경과 휴대폰이 같은 Wi-Fi 에 있어야 합니다."
            vFoot.text  = "붙으면 여기에 QR 이 뜹니다"
            return
        }
        vTitle.text = if (linked) "휴대폰이 붙어 있습니다" else "휴대폰에서 이 QR 을 찍으세요"
        vBody.text  = if (linked) "알림이 오면 여기에 뜹니다.\n쓸기: 규칙 보기" else ""
        vFoot.text  = "열쇠 ${link.key.take(4)}… · ${link.ip() ?: ""}"
        // The QR appears only while unlinked, as the class comment states.
        if (!linked) { vQr.visibility = View.VISIBLE; vQr.setImageBitmap(qr(url)) }
    }

    private fun drawCard() {
        // An out-of-range pick switches the stage itself back to PAIR instead of drawing an empty
        // card.
        val c = cards.getOrNull(pick) ?: run { stage = Stage.PAIR; drawPair(); return }
        vHead.text  = "◆ ${c.who}" + if (cards.size > 1) "  (${pick + 1}/${cards.size})" else ""
        val lines = Deck.lines(c)
        vTitle.text = lines.firstOrNull() ?: ""
        vBody.text  = lines.drop(1).joinToString("\n")
        vFoot.text  = when {
            note.isNotEmpty() -> note
            c.last.canReply   -> "길게: 말로 답장 · 탭: 치우기 · 쓸기: 목록"
            else              -> "탭: 치우기 · 쓸기: 목록"
        }
    }

    private fun drawRules() {
        val apps = seen()
        vHead.text = "◆ 알림 규칙"
        if (apps.isEmpty()) {
            vTitle.text = "아직 받은 앱이 없습니다"
            vBody.text  = "알림이 한 번 오면 그 앱이 여기 뜹니다.\n그때부터 앱마다 규칙을 둘 수 있습니다."
            vFoot.text  = "뒤로: 나가기"
            return
        }
        vTitle.text = "탭: 바꾸기 · 쓸기: 다음"
        // Rules are paged in fives: rulePick 7 gives window 5, showing apps 5 to 9 with the marker
        // on row 2.
        val window = (rulePick / 5) * 5
        vBody.text = apps.drop(window).take(5).mapIndexed { i, app ->
            val mark = if (i + window == rulePick) "▸ " else "  "
            val sample = cards.firstOrNull { it.app == app }?.last?.label ?: ""
            // Apps without their own rule are described with the book default.
            val one = book.of(app) ?: Rule.One(app, book.rest)
            mark + Deck.clip(Rule.say(one, sample), Deck.WIDTH)
        }.joinToString("\n")
        vFoot.text = "다 띄움 → 중요한 것만 → 안 띄움"
    }

    private fun qr(s: String): Bitmap {
        val m = Qr.make(s)
        val n = m.size
        val q = 5
        val margin = 2
        // Each module is q = 5 pixels, with a 2-module white border on each side: a 25-module code
        // gives (25 + 4) * 5 = 145 pixels square.
        val side = (n + margin * 2) * q
        val fore = 0xFF000000.toInt()
        val bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(0xFFFFFFFF.toInt())
        // n is used for both rows and columns, so the matrix is treated as square. Each dark
        // module becomes a 5×5 black block shifted by the margin.
        for (r in 0 until n) for (c in 0 until n) if (m[r][c]) {
            for (y in 0 until q) for (x in 0 until q)
                bmp.setPixel((margin + c) * q + x, (margin + r) * q + y, fore)
        }
        return bmp
    }

    /**
     * Request code that links the microphone request in reply() to its result handler.
     */
    private companion object { const val ASK_MIC = 61 }
}
