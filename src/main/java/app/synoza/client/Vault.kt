/*
 * Stores the portal token under "token" in private "vault" preferences; get() returns null when
 * none is saved, which MainActivity treats as signed out, and save() and clear() use commit() so
 * the write finishes before they return.
 */
package app.synoza.client

import android.content.Context
import android.net.ConnectivityManager

/**
 * Keeps the portal token in the app's private preferences.
 */
class Vault(private val context: Context) {
    private val prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE)

    fun get(): String? = prefs.getString("token", null)

    fun save(token: String) = prefs.edit().putString("token", token).commit()

    fun clear() = prefs.edit().remove("token").commit()

    @Suppress("DEPRECATION")
    fun hasNetwork() = context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
}
