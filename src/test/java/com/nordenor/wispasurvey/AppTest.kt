package com.nordenor.wispasurvey

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.nordenor.wispasurvey.data.AnimalQuantity
import com.nordenor.wispasurvey.data.DominantFamily
import com.nordenor.wispasurvey.data.FieldWork
import com.nordenor.wispasurvey.data.Observation
import com.nordenor.wispasurvey.data.RoutePoint
import com.nordenor.wispasurvey.data.FieldWorkDatabase
import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.mapsforge.map.android.view.MapView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.WispaStub

/**
 * The stub WISPA server, started once per test JVM on a free port; the app's server settings point
 * at it. Its data folder is a copy of stubs/data, so a test may change version.txt.
 */
object Stub {
    /**
     * The paths are relative to the working directory, so tests must run where stubs/data lies.
     */
    val dataDir: Path = Files.createTempDirectory("wispa-stub").also { dir ->
        Files.walk(Paths.get("stubs", "data")).forEach { source ->
            val target = dir.resolve(Paths.get("stubs", "data").relativize(source).toString())
            // Files.walk lists a folder before its contents, so each target folder exists before
            // files are copied into it.
            if (Files.isDirectory(source)) Files.createDirectories(target) else Files.copy(source, target)
        }
    }
    /**
     * Port 0 lets the system pick a free port, and restart reuses that port so the url and
     * properties stay valid.
     */
    var server: WispaStub = WispaStub.start(0, dataDir)
    val url = "http://127.0.0.1:${server.port()}/"

    init {
        // These are set the first time Stub is touched, which startStubAndGoOnline does before any
        // screen starts.
        System.setProperty("wispa.api.url", url)
        System.setProperty("wispa.version.url", "${url}assets/version.txt")
        System.setProperty("wispa.maps.url", "${url}maps/")
    }

    /** A fresh server, with nothing stored and no failed sign-ins, at the same address. */
    fun restart() {
        val port = server.port()
        server.stop()
        server = WispaStub.start(port, dataDir)
        // The data folder survives a restart, so version.txt is reset to 1 for each test.
        setVersion(1)
    }

    fun setVersion(version: Int) {
        // Replaces the whole file.
        Files.writeString(dataDir.resolve("assets").resolve("version.txt"), "$version\n")
    }
}

/**
 * Base of the app's tests: the stub server, a clean repository per test, and helpers that start
 * activities as the app does.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    /**
     * State that the last test's screens wrote as they closed is applied before this test's Compose
     * starts; else Compose waits on it for ever.
     */
    @get:Rule(order = 0)
    val lastTestsStateApplied = object : ExternalResource() {
        override fun before() = Snapshot.sendApplyNotifications()
    }

    /**
     * The screens' effects run on the test's thread, as on a device's main thread: a flow that a
     * view model fills on another thread resumes its collector here, not on that thread.
     */
    @get:Rule(order = 1)
    @OptIn(ExperimentalTestApi::class)
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    val app: WispaApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * Compose's clock moves only when a test waits (see waitFor), so that a running animation does
     * not keep Compose from being idle.
     */
    @Before
    fun startStubAndGoOnline() {
        // This is the first use of Stub in a test, so the server properties are set before
        // anything reads them.
        Stub.restart()
        setOnline(true)
        compose.mainClock.autoAdvance = false
        // AndroidViewModelFactory keeps the first Application it sees; each test has its own
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** Robolectric's network has no internet capability until a test gives it one. */
    fun setOnline(online: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Only the currently active network gets these capabilities.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * The screens are closed first; the repository is an object that outlives the test's
     * application, so it lets go of this test's database.
     */
    @After
    fun closeScreensAndRepository() {
        // Screens close first, so none of them reads the database after it is closed.
        closeScreens()
        val field = FieldWorkRepository::class.java.getDeclaredField("database").apply { isAccessible = true }
        (field.get(FieldWorkRepository) as FieldWorkDatabase?)?.close()
        // Set to null so the next test's repository opens its own database.
        field.set(FieldWorkRepository, null)
    }

    /** Signs in through the stub, as LoginActivity does, and returns the session. */
    fun signIn(login: String = "surveyor", password: String = "field2026"): SessionManager = runBlocking {
        // If the stub refuses the sign-in, the !! throws and the test fails; there is no retry.
        val user = com.nordenor.wispasurvey.repository.NetworkModule.apiService.login(login = login, pass = password).body()!!
        SessionManager(app).apply { saveSession(user.token!!, user.user!!.id, user.user!!.nick, user.user!!.email) }
    }

    /** A work of the signed-in user, stored as the app stores it; finished unless endDate is null. */
    fun storeWork(id: String, endDate: Date? = Date(), build: FieldWork.() -> Unit = {}): FieldWork = runBlocking {
        // The work belongs to whichever user the session holds at this moment, so sign in first.
        val work = FieldWork(id = id, userId = SessionManager(app).getUserId(), performer = "Surveyor One", startTime = "09:00", endDate = endDate)
        work.build()
        FieldWorkRepository.addFieldWork(work)
    }

    /**
     * One start time per test instance, so each work's start and end stay exactly 90 minutes
     * apart.
     */
    private val workStart = Date()

    /** A work of 1540 m in 1 h 30 min with a route and one observation of each kind, and a deleted one. */
    fun finishedWork(id: String): FieldWork = storeWork(id, endDate = Date(workStart.time + 90 * 60_000L)) {
        startDate = workStart
        distanceTraveled = 1540.0
        observations = listOf(
            Observation.Animal(species = "Saiga tatarica", russianName = "Сайгак", latinName = "Saiga tatarica", quantity = AnimalQuantity(male = 3, female = 4), timeZone = "UTC", latitude = 43.2, longitude = 76.9),
            Observation.Vegetation(dominantFamilies = listOf(DominantFamily(1, "Poaceae", 70)), timeZone = "UTC", latitude = 43.21, longitude = 76.91),
            Observation.SurveyObject(name = "Well", latitude = 43.22, longitude = 76.92),
            Observation.SurveyObject(name = "Removed", isDeleted = true)
        )
        // build runs before addFieldWork, so these three points are stored before their work. They
        // share longitude 76.9 and have three different latitudes.
        runBlocking {
            listOf(43.2, 43.21, 43.22).forEach { FieldWorkRepository.insertRoutePoint(RoutePoint(fieldWorkId = id, latitude = it, longitude = 76.9, timestamp = 1)) }
        }
    }

    val screens = mutableListOf<ActivityScenario<*>>()

    /**
     * Each launched screen is recorded so that closeScreens ends it after the test.
     */
    inline fun <reified T : Activity> launch(intent: Intent = Intent(app, T::class.java)): ActivityScenario<T> =
        ActivityScenario.launch<T>(intent).also { screens.add(it) }

    /** The maps' MapViews run threads of their own: they are stopped with the test's screens. */
    fun closeScreens() {
        screens.forEach { screen ->
            runCatching { screen.onActivity { activity -> mapViews(activity.window.decorView).forEach { it.destroyAll() } } }
            runCatching { screen.close() }
        }
    }

    fun mapViews(view: View): List<MapView> = when (view) {
        is MapView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { mapViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun mapView(screen: ActivityScenario<*>): MapView? {
        var found: MapView? = null
        // onActivity runs the block on the main thread and returns only when it is done, so found
        // is set before the return.
        screen.onActivity { found = mapViews(it.window.decorView).firstOrNull() }
        return found
    }

    /** The activity that the app asked Android to start last, started as Android would. */
    inline fun <reified T : Activity> followStarted(): ActivityScenario<T> {
        // Null when nothing was started, and then reading intent.component throws. The check fails
        // with the component name when another screen was opened.
        val intent = shadowOf(app).nextStartedActivity
        check(intent.component?.className == T::class.java.name) { "started ${intent.component}" }
        return launch(intent)
    }

    /**
     * Runs the main looper, its clock and Compose's (20 ms a round) until the condition holds, work
     * on other threads included.
     */
    fun waitFor(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        // The timeout uses the wall clock, because the looper and Compose clocks are only moved by
        // hand here.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // state that other threads wrote is applied each round, as a device's frames do
            Snapshot.sendApplyNotifications()
            // idleFor also moves the looper's own clock forward, so delayed messages come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            compose.mainClock.advanceTimeBy(20)
            compose.waitForIdle()
            // The condition is checked after a full round, so it sees every state this round
            // applied.
            if (condition()) return
            check(System.currentTimeMillis() < end) {
                "not reached in $timeoutMillis ms; screens: " + compose.onAllNodes(isRoot()).fetchSemanticsNodes().map { it.printTexts() }
            }
            // A real sleep gives work on other threads time to run before the next round.
            Thread.sleep(20)
        }
    }

    private fun SemanticsNode.printTexts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + children.flatMap { it.printTexts() }

    /** Clicks through the node's click action, wherever the node is on the screen. */
    fun SemanticsNodeInteraction.tap() {
        performSemanticsAction(SemanticsActions.OnClick)
        // The clock does not move by itself, so one frame is advanced for the click's effects to
        // compose.
        compose.mainClock.advanceTimeByFrame()
    }

    fun tap(text: String) {
        // onNodeWithText fails at once when the node is not shown yet or is shown more than once,
        // so the wait comes first.
        waitForText(text)
        compose.onNodeWithText(text).tap()
    }

    fun waitForText(text: String, substring: Boolean = false) =
        waitFor { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Lets the screens settle: a few rounds of the loopers and clocks. */
    fun settle() {
        var rounds = 0
        // Ten rounds of 20 ms move the loopers and Compose by 200 ms, with nine real sleeps in
        // between.
        waitFor { ++rounds == 10 }
    }
}
