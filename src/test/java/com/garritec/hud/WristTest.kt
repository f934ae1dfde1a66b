/*
 * Sends wrist words from the phone through the link and catches the WRIST broadcast they cause,
 * then sends WRIST_SHOWN broadcasts and reads the face back through the phone and Hub.shown.
 */
package com.garritec.hud

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's words for the wrist, and what the wrist shows, through Hub's link. */
@RunWith(RobolectricTestRunner::class)
class WristTest {
    @Test fun wordsGoToTheWristAndItsFaceComesBack() {
        val ctx = RuntimeEnvironment.getApplication()
        val phone = Phone("http://127.0.0.1:${Link.PORT}/?k=" + Hub.link(ctx)!!.key)
        val words = ArrayList<String>()
        ctx.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { words += i.getStringExtra("").orEmpty() }
        }, IntentFilter("com.garritec.WRIST"), Context.RECEIVER_EXPORTED)

        // " Next" arrives URL-encoded, trimmed and matched in any case, and is broadcast as next;
        // the answer is the face as it stands, Glim with an empty line.
        assertEquals(200 to "Glim\t", phone.run(listOf("key", "%20Next")))
        // An unknown word gets 400 and no broadcast, so only next is caught.
        assertEquals(400, phone.run(listOf("key", "jump")).first)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("next"), words)

        ctx.sendBroadcast(Intent("com.garritec.WRIST_SHOWN").putExtra("head", "Run").putExtra("line", "5 km"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(200 to "Run\t5 km", phone.run(listOf("shown")))
        // A face sent without head reads back as Glim, not the earlier Run.
        ctx.sendBroadcast(Intent("com.garritec.WRIST_SHOWN").putExtra("line", "idle"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Glim\tidle", Hub.shown)
    }
}
