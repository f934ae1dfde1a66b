/*
 * The host's part, under Robolectric (a stand-in for Android on the glasses): starts MainActivity
 * as Android would, in the project's root so the resource apk is found, and keeps the main looper
 * turning with real time. It plays the glasses' own equipment (the microphone is allowed when the
 * app asks, a speech recognizer is present) and the wrist (it answers each word that Hub sends with
 * the WRIST_SHOWN broadcast of its face). Commands come a line at a time on standard input:
 *
 *   tap · hold · next · back · esc · KEYCODE_…    keys                 say [TEXT]   the recognizer hears TEXT
 *   send LINE · result ID · want · spot · phone    Hub                  quit
 *
 * It prints the lens whenever it changes and the URL that the QR holds, and writes that QR to
 * target/qr.png.
 */
package com.garritec.hud

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Glasses {
    private lateinit var a: MainActivity
    private var asked: ShadowActivity.PermissionsRequest? = null
    private var shown = ""
    private var url: String? = null
    private var last = System.currentTimeMillis()

    @Test fun run() {
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rec = ComponentName("glasses", "glasses.Recognizer")
        shadowOf(a.packageManager).apply {
            addServiceIfNotPresent(rec); addIntentFilterForService(rec, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        wrist()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach { lines.put(it) }; lines.put("quit") }
        while (true) {
            // What came meanwhile is shown before the next command acts.
            val line = lines.poll(100, TimeUnit.MILLISECONDS)?.trim()
            turn(); show()
            if (line == "quit") return
            if (!line.isNullOrEmpty()) order(line.substringBefore(' '), line.substringAfter(' ', "")).let { if (it.isNotEmpty()) println(it) }
        }
    }

    /** The main looper in step with real time; the microphone allowed when asked for. */
    private fun turn(extra: Long = 0) {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last + extra))
        last = now
        val r = shadowOf(a).lastRequestedPermission
        if (r != null && r !== asked) {
            asked = r
            shadowOf(a.application).grantPermissions(*r.requestedPermissions)
            a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            turn()
        }
    }

    private fun order(w: String, rest: String): String = when (w) {
        "tap" -> key(KeyEvent.KEYCODE_ENTER)
        "hold" -> key(KeyEvent.KEYCODE_ENTER, 600)
        "next" -> key(KeyEvent.KEYCODE_DPAD_RIGHT)
        "back" -> key(KeyEvent.KEYCODE_DPAD_LEFT)
        "esc" -> key(KeyEvent.KEYCODE_BACK)
        "say" -> ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }?.let { s ->
            if (rest.isNotBlank()) s.triggerOnPartialResults(heard(rest.substringBeforeLast(' ')))
            turn(); show(); s.triggerOnResults(heard(rest)); ""
        } ?: "no one is listening"
        "send" -> "id ${Hub.send(a, rest)}"
        "result" -> "result ${Hub.result(rest)}"
        "want" -> { Hub.want(); "wanted" }
        "spot" -> "spot ${Hub.spot}"
        "phone" -> "phone ${if (Hub.phoneOn()) "on" else "off"}"
        else -> KeyEvent.keyCodeFromString(w).let { if (it == KeyEvent.KEYCODE_UNKNOWN) "unknown: $w" else key(it) }
    }

    private fun heard(s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s)) }

    private fun key(code: Int, holdMs: Long = 0): String {
        a.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)); turn(holdMs)
        a.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))
        return ""
    }

    /** The wrist: its face moves between pages on next and back, goes home on hold. */
    private fun wrist() {
        val pages = listOf("시계", "걸음", "날씨")
        var at = 0
        a.application.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                val w = i.getStringExtra("").orEmpty()
                at = when (w) { "next" -> (at + 1) % pages.size; "back" -> (at + pages.size - 1) % pages.size; "hold" -> 0; else -> at }
                c.sendBroadcast(Intent("com.garritec.WRIST_SHOWN").putExtra("head", pages[at]).putExtra("line", w))
            }
        }, IntentFilter("com.garritec.WRIST"), Context.RECEIVER_EXPORTED)
    }

    private fun show() {
        val t = { id: Int -> a.findViewById<TextView>(id).text.toString() }
        val qr = a.findViewById<ImageView>(R.id.qr)
        val lens = "┌ ${t(R.id.head)}\n│ ${t(R.id.title)}\n│ ${t(R.id.body).replace("\n", "\n│ ")}\n└ ${t(R.id.foot)}" +
            if (qr.visibility == View.VISIBLE) "\n  [QR]" else ""
        // The footer holds the address, so the URL can only change with the lens.
        if (lens == shown) return
        shown = lens; println(lens)
        val u = Hub.link(a)?.url()
        if (u != url && u != null) {
            url = u
            println("url $u")
            val b = (qr.drawable as? BitmapDrawable)?.bitmap ?: return
            val img = BufferedImage(b.width, b.height, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until b.height) for (x in 0 until b.width) img.setRGB(x, y, b.getPixel(x, y))
            ImageIO.write(img, "png", File("target/qr.png").apply { parentFile.mkdirs() })
        }
    }
}

fun main() {
    val r = JUnitCore.runClasses(Glasses::class.java)
    r.failures.forEach { println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}
