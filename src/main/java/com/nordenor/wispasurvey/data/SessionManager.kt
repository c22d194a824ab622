package com.nordenor.wispasurvey.data

import android.content.Context

/**
 * The signed-in user's session (token and profile) and the chosen app language, kept in
 * SharedPreferences. Logging out clears the session but keeps the language.
 */
class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveSession(token: String, userId: Int, nick: String, email: String) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putInt(KEY_USER_ID, userId)
            .putString(KEY_USER_NICK, nick)
            .putString(KEY_USER_EMAIL, email)
            .apply()
    }

    fun isLoggedIn(): Boolean = getToken() != null

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    /** -1 when nobody is signed in. */
    fun getUserId(): Int = prefs.getInt(KEY_USER_ID, -1)

    fun getUserNick(): String? = prefs.getString(KEY_USER_NICK, null)

    fun getUserEmail(): String? = prefs.getString(KEY_USER_EMAIL, null)

    fun clearSession() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_NICK)
            .remove(KEY_USER_EMAIL)
            .apply()
    }

    /** A language tag, "en" or "ru"; English until the user picks another. */
    fun getLanguage(): String = prefs.getString(KEY_LANGUAGE, null) ?: DEFAULT_LANGUAGE

    fun setLanguage(language: String) {
        prefs.edit().putString(KEY_LANGUAGE, language).apply()
    }

    private companion object {
        const val PREFS_NAME = "wispa_session"
        const val KEY_TOKEN = "token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_NICK = "user_nick"
        const val KEY_USER_EMAIL = "user_email"
        const val KEY_LANGUAGE = "language"
        const val DEFAULT_LANGUAGE = "en"
    }
}
