package com.nordenor.wispasurvey

import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not in the test suite): Robolectric creates WispaApplication, the
 * launcher activity of the manifest starts as Android starts it, every activity it opens is
 * followed, and what the last screen shows is printed.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Null when the manifest has no launcher activity, and then the loop does not run at all.
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            println("started ${intent.component?.shortClassName}")
            ActivityScenario.launch<Activity>(intent)
            // nextStartedActivity removes the start it returns and gives null when none is left,
            // so each screen launches once and the loop stops after the last one.
            intent = shadowOf(app).nextStartedActivity
        }
        compose.waitForIdle()
        println(compose.onRoot().printToString())
    }
}
