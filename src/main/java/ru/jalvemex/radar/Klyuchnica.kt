/*
 * Keeps one session token under КЛЮЧ in a private SharedPreferences file; reading gives null when
 * nothing is stored, and writes and removals go through apply(), which returns without waiting for
 * the disk.
 */
package ru.jalvemex.radar

import android.content.Context

/** Хранит токен сессии между запусками — в личных настройках приложения. */
class Ключница(контекст: Context) {
    private val настройки = контекст.getSharedPreferences("radar_sessiya", Context.MODE_PRIVATE)

    fun прочитать(): String? = настройки.getString(КЛЮЧ, null)

    fun записать(токен: String) {
        настройки.edit().putString(КЛЮЧ, токен).apply()
    }

    fun стереть() {
        настройки.edit().remove(КЛЮЧ).apply()
    }

    private companion object {
        const val КЛЮЧ = "token"
    }
}
