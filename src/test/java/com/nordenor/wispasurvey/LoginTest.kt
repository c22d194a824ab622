/*
 * Tests of the sign-in screen. A new user signs in, the session stores the id and nick, and the
 * home screen opens. Each failure shows its own message: missing fields, wrong password, inactive
 * account, too many attempts, no server, and a server error. The stub server is stopped and
 * replaced during the test, then started again on the same port.
 */
package com.nordenor.wispasurvey

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.nordenor.wispasurvey.data.SessionManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import stubs.WispaStub

class LoginTest : AppTest() {

    /**
     * The wait ensures the form is showing before typing. Text replacement clears what earlier
     * attempts typed, so repeated calls never append.
     */
    private fun tryLogin(user: String, password: String) {
        waitFor { compose.onAllNodes(hasText("Sign in") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("User name").performTextReplacement(user)
        compose.onNodeWithText("Password").performTextReplacement(password)
        compose.onNode(hasText("Sign in") and hasClickAction()).tap()
    }

    @Test
    fun newUserSignsInAndReachesHome() {
        launch<MainActivity>()
        followStarted<LoginActivity>()
        tryLogin("surveyor", "field2026")
        waitFor { SessionManager(app).isLoggedIn() }
        // Signing in stores the user id and nick that the stub returns for this account.
        assertEquals(7, SessionManager(app).getUserId())
        assertEquals("Surveyor One", SessionManager(app).getUserNick())
        // The compose tree is settled before following the redirect to MainActivity.
        compose.waitForIdle()
        followStarted<MainActivity>()
        compose.onNodeWithText("Start field work").assertExists()
    }

    @Test
    fun eachErrorShowsItsMessage() {
        launch<LoginActivity>()
        compose.onNodeWithText("User name").performTextInput("surveyor")
        compose.onNode(hasText("Sign in") and hasClickAction()).tap()
        // With the password empty, the message appears at once, without waiting for the server.
        compose.onNodeWithText("Enter your user name and password").assertExists()

        tryLogin("surveyor", "wrong")
        waitForText("Wrong user name or password")
        tryLogin("newbie", "newbie2026")
        waitForText("This account is not activated yet")
        // Five wrong passwords in a row are expected to block the next attempt, even with the
        // right password.
        repeat(5) { tryLogin("botanist", "wrong$it") }
        tryLogin("botanist", "plants2026")
        waitForText("Too many attempts, try again later")

        // no server at the address: no connection; a server that fails: anything else
        val port = Stub.server.port()
        Stub.server.stop()
        tryLogin("surveyor", "field2026")
        waitForText("No connection to the server")
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            // This server answers every path with status 500 and no body (-1 means no response
            // length).
            createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
            start()
        }
        tryLogin("surveyor", "field2026")
        waitForText("Sign-in failed, try again")
        failing.stop(0)
        // The stub is started again on the same port with the same data, and replaces the stopped
        // one.
        Stub.server = WispaStub.start(port, Stub.dataDir)
        assertFalse(SessionManager(app).isLoggedIn())
    }
}
