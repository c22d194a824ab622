package com.nordenor.wispasurvey

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.FieldWorkDatabase
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.WispaStub

/**
 * The stub WISPA server, started once per test JVM on a free port; the app's server settings point
 * at it. Its data folder is a copy of stubs/data, so a test may change version.txt.
 */
object Stub {
    val dataDir: Path = Files.createTempDirectory("wispa-stub").also { dir ->
        Files.walk(Paths.get("stubs", "data")).forEach { source ->
            val target = dir.resolve(Paths.get("stubs", "data").relativize(source).toString())
            if (Files.isDirectory(source)) Files.createDirectories(target) else Files.copy(source, target)
        }
    }
    var server: WispaStub = WispaStub.start(0, dataDir)
    val url = "http://127.0.0.1:${server.port()}/"

    init {
        System.setProperty("wispa.api.url", url)
        System.setProperty("wispa.version.url", "${url}assets/version.txt")
        System.setProperty("wispa.maps.url", "${url}maps/")
    }

    /** A fresh server, with nothing stored and no failed sign-ins, at the same address. */
    fun restart() {
        val port = server.port()
        server.stop()
        server = WispaStub.start(port, dataDir)
        setVersion(1)
    }

    fun setVersion(version: Int) {
        Files.writeString(dataDir.resolve("assets").resolve("version.txt"), "$version\n")
    }
}

/**
 * Base of the app's tests: the stub server, a clean repository per test, and helpers that start
 * activities as the app does.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: WispaApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startStubAndGoOnline() {
        Stub.restart()
        setOnline(true)
    }

    /** Robolectric's network has no internet capability until a test gives it one. */
    fun setOnline(online: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** The repository is an object that outlives the test's application: it gets this test's database. */
    @After
    fun closeRepository() {
        val field = FieldWorkRepository::class.java.getDeclaredField("database").apply { isAccessible = true }
        (field.get(FieldWorkRepository) as FieldWorkDatabase?)?.close()
        field.set(FieldWorkRepository, null)
    }

    /** Signs in through the stub, as LoginActivity does, and returns the session. */
    fun signIn(login: String = "surveyor", password: String = "field2026"): SessionManager = runBlocking {
        val user = com.nordenor.wispasurvey.repository.NetworkModule.apiService.login(login = login, pass = password).body()!!
        SessionManager(app).apply { saveSession(user.token!!, user.user!!.id, user.user!!.nick, user.user!!.email) }
    }

    /** A work of the signed-in user, stored as the app stores it; finished unless endDate is null. */
    fun storeWork(id: String, endDate: Date? = Date(), build: FieldWork.() -> Unit = {}): FieldWork = runBlocking {
        val work = FieldWork(id = id, userId = SessionManager(app).getUserId(), performer = "Surveyor One", startTime = "09:00", endDate = endDate)
        work.build()
        FieldWorkRepository.addFieldWork(work)
    }

    inline fun <reified T : Activity> launch(intent: Intent = Intent(app, T::class.java)): ActivityScenario<T> =
        ActivityScenario.launch(intent)

    /** The activity that the app asked Android to start last, started as Android would. */
    inline fun <reified T : Activity> followStarted(): ActivityScenario<T> {
        val intent = shadowOf(app).nextStartedActivity
        check(intent.component?.className == T::class.java.name) { "started ${intent.component}" }
        return ActivityScenario.launch(intent)
    }

    /**
     * Runs the main looper, its clock and Compose's (20 ms a round) until the condition holds, work
     * on other threads included.
     */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.mainClock.advanceTimeBy(20)
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "not reached in $timeoutMillis ms" }
            Thread.sleep(20)
        }
    }

    fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
}
