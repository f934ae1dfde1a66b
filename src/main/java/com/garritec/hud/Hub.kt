package com.garritec.hud

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.garritec.kit.Wrist
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** One Link for the whole glasses process. */
object Hub {
    private var app: Context? = null
    private var link: Link? = null

    @Volatile var spot: String? = null
    @Volatile private var wantUntil: Long = 0

    /** Mirror of the wrist face. shown = "headline\tline". Blank headline = the Glim fallback. */
    @Volatile var shown: String = "Glim\t"
        private set
    /** Last time a word was sent to the wrist. */
    @Volatile var wristSeen: Long = 0
        private set

    /** True while the last want() is younger than 15s. */
    val wanted: Boolean get() = System.currentTimeMillis() < wantUntil

    /** Wanted for the next 15s; it lapses on its own. */
    fun want() { wantUntil = System.currentTimeMillis() + 15_000 }

    private var watcher: Link.Watcher? = null

    // Notes that arrived before anyone was watching. The latest 12 wait here.
    private val missed = ArrayList<Note.Item>()

    fun link(ctx: Context): Link? = synchronized(this) {
        link ?: run {
            wristUp(ctx.applicationContext)
            val l = Link(Store(ctx.applicationContext).key())
            val ok = l.start(object : Link.Watcher {
                override fun came(notes: List<Note.Item>) {
                    val w = watcher
                    if (w != null) w.came(notes) else synchronized(missed) {
                        missed.addAll(notes)
                        while (missed.size > 12) missed.removeAt(0)
                    }
                }
                override fun linked(on: Boolean) { watcher?.linked(on) }
            })
            if (!ok) null else { link = l; l }
        }
    }

    /** Listen for what the wrist shows and mirror it into shown. */
    private fun wristUp(c: Context) {
        if (app != null) return
        app = c
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, i: Intent?) {
                val h = i?.getStringExtra("head").orEmpty().ifBlank { "Glim" }
                shown = "$h\t${i?.getStringExtra("line").orEmpty()}"
            }
        }
        // Exported, but only senders holding the SHARE permission get through.
        try {
            val f = IntentFilter("com.garritec.WRIST_SHOWN")
            if (Build.VERSION.SDK_INT >= 33) c.registerReceiver(r, f, "com.garritec.permission.SHARE", null, Context.RECEIVER_EXPORTED)
            else c.registerReceiver(r, f, "com.garritec.permission.SHARE", null)
        } catch (_: Throwable) {}
    }

    /** Send a word to the wrist. The word is reparsed and rewritten here so a bad
     *  word never goes out. False when there is no context yet or the word is bad. */
    fun wrist(word: String): Boolean {
        val c = app ?: return false
        val d = Wrist.parse(word) ?: return false
        wristSeen = System.currentTimeMillis()
        c.sendBroadcast(Intent("com.garritec.WRIST").putExtra("", Wrist.word(d)), "com.garritec.permission.SHARE")
        return true
    }

    /** Hand a task to the phone. Returns the id to wait on, or null if the line is
     *  blank or longer than 8000 chars, or there is no link. */
    fun send(ctx: Context, line: String): String? {
        if (line.isBlank() || line.length > 8000) return null
        val l = link(ctx) ?: return null
        val id = UUID.randomUUID().toString().take(12)
        l.push(Note.Do.Act(id, line))
        return id
    }

    // External completions. TTL-evicted.
    private val results = ConcurrentHashMap<String, Pair<Long, String>>()

    fun done(id: String, ok: Boolean, msg: String) {
        if (id.isBlank()) return
        val now = System.currentTimeMillis()
        results[id] = now to ((if (ok) "1 " else "0 ") + msg.take(200))
        results.entries.removeIf { now - it.value.first > 300_000 }             // 5 min TTL
    }

    fun result(id: String): String? = results[id]?.second

    fun phoneOn(): Boolean {
        val l = link ?: return false
        return System.currentTimeMillis() - l.phoneSeen < 90_000
    }

    fun watch(w: Link.Watcher?) {
        watcher = w
        if (w == null) return
        val list = synchronized(missed) { ArrayList(missed).also { missed.clear() } }
        if (list.isNotEmpty()) w.came(list)
    }
}
