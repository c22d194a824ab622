package com.nordenor.wispasurvey.ui

import android.content.Context
import android.content.res.Configuration
import com.nordenor.wispasurvey.data.SessionManager
import java.util.Locale

object LocaleHelper {
    /**
     * Returns the context in the language saved in the session, which also becomes the default
     * locale of the process.
     */
    fun wrap(context: Context): Context {
        val locale = Locale.forLanguageTag(SessionManager(context).getLanguage())
        // This also changes Locale.getDefault() for the whole process, including the date format
        // on the info card.
        Locale.setDefault(locale)
        // A copy, so the passed context's own configuration is left unchanged.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
