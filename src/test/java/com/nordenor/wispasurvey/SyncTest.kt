package com.nordenor.wispasurvey

import com.nordenor.wispasurvey.data.SessionManager
import com.nordenor.wispasurvey.repository.FieldWorkRepository
import com.nordenor.wispasurvey.repository.NetworkModule
import com.nordenor.wispasurvey.repository.SyncManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncTest : AppTest() {

    private fun works() = runBlocking { FieldWorkRepository.getAllFieldWorks(7) }

    private fun routeOf(id: String) = runBlocking { FieldWorkRepository.getRoutePointsList(id) }

    @Test
    fun finishedWorkSyncsUpAndIsRestoredAfterTheAppDataIsCleared() {
        signIn()
        finishedWork("NEW-2026-12-13-1")
        // opening home syncs: the work is marked synced, then takes the server's id with its route
        launch<MainActivity>()
        waitFor { works().singleOrNull()?.id == "1" }
        assertTrue(works().single().isSynced)
        assertEquals(1, works().single().serverId)
        assertEquals(3, routeOf("1").size)

        // the app's data is cleared; signing in again and opening home restores the work
        closeScreensAndRepository()
        app.deleteDatabase("field_work_db")
        SessionManager(app).clearSession()
        FieldWorkRepository.init(app)
        assertTrue(works().isEmpty())
        signIn()
        launch<MainActivity>()
        // the work comes back first, then its route one point at a time
        waitFor { routeOf("1").size == 3 }
        val restored = works().single()
        assertEquals("1", restored.id)
        assertEquals(listOf("Saiga tatarica", "Poaceae", "Well"), restored.observations.map {
            when (it) {
                is com.nordenor.wispasurvey.data.Observation.Animal -> it.species
                is com.nordenor.wispasurvey.data.Observation.Vegetation -> it.dominantFamilies.single().name
                is com.nordenor.wispasurvey.data.Observation.SurveyObject -> it.name
            }
        })
        assertEquals(listOf(43.2, 43.21, 43.22), routeOf("1").map { it.latitude })
    }

    @Test
    fun deletionsReachTheServerAndComeBackFromIt() {
        val session = signIn()
        finishedWork("NEW-2026-12-13-1")
        finishedWork("NEW-2026-12-13-2")
        runBlocking { SyncManager.performFullSync(session) }
        assertEquals(setOf("1", "2"), works().map { it.id }.toSet())

        // deleted here, as the library does, and deleted on the server by another device
        runBlocking {
            FieldWorkRepository.markFieldWorkAsDeleted("1")
            NetworkModule.apiService.deleteFieldwork(token = session.getToken()!!, sessionId = 2)
            SyncManager.performFullSync(session)
        }
        val onServer = runBlocking {
            NetworkModule.apiService.listObservations(token = session.getToken()!!, page = 1, includeDeleted = 1).body()!!
        }
        assertEquals(listOf(1, 1), onServer.observations!!.map { it.deleted })
        assertTrue(works().isEmpty())
        assertNull(runBlocking { FieldWorkRepository.getFieldWorkById("2", 7) })
    }
}
