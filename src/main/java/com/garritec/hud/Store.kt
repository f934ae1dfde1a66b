package com.garritec.hud

import android.content.Context
import android.content.SharedPreferences

/** Tiny SharedPreferences wrapper for the rule text + the pairing key. */
class Store(ctx: Context) {
    private val sp: SharedPreferences = ctx.getSharedPreferences("", Context.MODE_PRIVATE)

    fun rules(): Rule.Book = Rule.read(sp.getString("rules", "") ?: "")
    fun save(b: Rule.Book) = sp.edit().putString("rules", Rule.write(b)).apply()

    /** The pairing key is minted once and persists. reKey() mints a new one. */
    fun key(): String {
        val k = sp.getString("key", null)
        if (k != null && k.length == Pairing.LENGTH) return k
        return Pairing.newKey().also { sp.edit().putString("key", it).apply() }
    }

    fun reKey(): String = Pairing.newKey().also { sp.edit().putString("key", it).apply() }

    /** Walking mode flag; off by default. */
    fun walking(): Boolean = sp.getBoolean("walking", false)
    fun walking(on: Boolean) { sp.edit().putBoolean("walking", on).apply() }
}
