/*
 * Maps key events from many input devices to actions and digit keys to numbers. meaning(KeyEvent)
 * checks Shift+Tab first, because Tab alone sits in NEXT. Otherwise meaning(code) tests TAP, NEXT
 * and BACK in that order.
 */
package com.garritec.hud

import android.view.KeyEvent

/** Button presses to meanings. */
object Keys {
    /** What a key press means. */
    enum class Act { TAP, NEXT, BACK, HOLD }

    val TAP = setOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_HEADSETHOOK)
    val NEXT = setOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_TAB,
        KeyEvent.KEYCODE_NAVIGATE_NEXT, KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN,
        KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
        KeyEvent.KEYCODE_FORWARD)
    val BACK = setOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_NAVIGATE_PREVIOUS,
        KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP, KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT,
        KeyEvent.KEYCODE_MEDIA_REWIND)

    fun meaning(e: KeyEvent): Act? = if (e.keyCode == KeyEvent.KEYCODE_TAB && e.isShiftPressed) Act.BACK else meaning(e.keyCode)

    /**
     * A key in none of the three sets gives null, so the caller can treat the press as having no
     * action.
     */
    fun meaning(code: Int): Act? = when (code) {
        in TAP -> Act.TAP
        in NEXT -> Act.NEXT
        in BACK -> Act.BACK
        else -> null
    }

    /** Digit keys and numpad digits to 0..9; anything else is null. */
    fun digit(code: Int): Int? = when (code) {
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> code - KeyEvent.KEYCODE_0
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> code - KeyEvent.KEYCODE_NUMPAD_0
        else -> null
    }
}
