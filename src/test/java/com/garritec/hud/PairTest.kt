/*
 * Checks that a fresh MainActivity uses the key kept in Store, shows its first four characters
 * with the link's address in the foot, and makes the QR visible whenever an address exists.
 */
package com.garritec.hud

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A lens that no phone has called yet. */
@RunWith(RobolectricTestRunner::class)
class PairTest {
    @Test fun pairShowsQrAndKey() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val key = Store(a).key()
        assertEquals(key, Hub.link(a)!!.key)
        val ip = Hub.link(a)!!.ip()
        assertEquals("열쇠 ${key.take(4)}… · ${ip ?: ""}", a.findViewById<TextView>(R.id.foot).text.toString())
        if (ip != null) assertEquals(View.VISIBLE, a.findViewById<View>(R.id.qr).visibility)
    }
}
