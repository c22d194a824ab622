package com.nordenor.wispasurvey

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.graphics.AndroidSvgBitmapStore

class WispaApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Apply saved locale on app start
        val sessionManager = SessionManager(this)
        // The saved language tag is turned into a locale list and applied app-wide, so every
        // activity starts in that language.
        val savedLang = sessionManager.getLanguage()
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(savedLang))

        // ── Mapsforge SVG Graphic Factory ──────────────────────────────────
        // Set up the graphic factory, then clear cached SVG bitmaps and
        // resource files.
        AndroidGraphicFactory.createInstance(this)
        AndroidSvgBitmapStore.clear()
        // This runs after createInstance, so the cleared caches belong to the factory that was
        // just set up.
        AndroidGraphicFactory.clearResourceFileCache()

        // Initialize the Repository
        FieldWorkRepository.init(this)
    }
}
