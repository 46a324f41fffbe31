/*
 * Checks the local persistence layer under Robolectric. One part is an in-memory Room database
 * whose DAO stores conversations, steps and gzip-compressed artifacts. The other is a preferences
 * repository whose saved profiles and credentials are read back through a second instance. The
 * database test runs inside runBlocking so suspend DAO calls and Flow.first() can be awaited on
 * the test thread, and allowMainThreadQueries lets Room accept them there. The preferences test
 * builds both repositories from the same application context, so the second one reports only what
 * the first persisted.
 */
package dev.fenvomex.antimatter.core

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.fenvomex.antimatter.core.data.AppDatabase
import dev.fenvomex.antimatter.core.data.ArtifactEntity
import dev.fenvomex.antimatter.core.data.ConversationEntity
import dev.fenvomex.antimatter.core.data.Credentials
import dev.fenvomex.antimatter.core.data.GatewayProfile
import dev.fenvomex.antimatter.core.data.GzipUtils
import dev.fenvomex.antimatter.core.data.StepEntity
import dev.fenvomex.antimatter.core.data.UserPreferencesRepository
import dev.fenvomex.antimatter.core.network.StepCase
import dev.fenvomex.antimatter.core.network.TrajectoryStep
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun theCacheKeepsConversationsStepsAndArtifactsApartByKey() = runBlocking {
        // In-memory, so each run starts from an empty database and nothing outlives db.close().
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        val dao = db.appDao()
        dao.insertConversation(ConversationEntity("c1", "Fix build", 1_000, "claude", 3))
        dao.insertConversation(ConversationEntity("c2", "Plan", 2_000, "cursor", 1))
        // Insert is an upsert on the id.
        dao.insertConversation(ConversationEntity("c1", "Fix the build", 3_000, "claude", 4))
        // Filtering by agent id returns a single row for c1 carrying the later title, which shows
        // the second insert replaced the row rather than adding one.
        assertEquals(listOf("Fix the build"), dao.getConversationsForAgentFlow("claude").first().map { it.title })
        // Both ids come back in the order the assertion fixes, and c1 appears once after its
        // upsert.
        assertEquals(listOf("c1", "c2"), dao.getAllConversationsFlow().first().map { it.id })

        // Scroll position is kept per conversation; the negative offset is read back unchanged.
        dao.updateScrollState("c1", 7, -42)
        assertEquals(7 to -42, dao.getConversation("c1")!!.let { it.scrollIndex to it.scrollOffset })

        val step = TrajectoryStep(stepIndex = 5, stepCase = StepCase.TOOL_CALL, displayText = "Edit", tool = "replace_file_content")
        // Both entities share conversation c1 and stepIndex 5, and only the second comes back, so
        // steps are keyed by conversation and index and a later insert wins.
        dao.insertSteps(listOf(StepEntity.of("c1", step), StepEntity.of("c1", step.copy(displayText = "Edited"))))
        // Equality with the copied step after toStep shows every field survives the round trip
        // from entity to network model.
        assertEquals(listOf(step.copy(displayText = "Edited")), dao.getStepsForConversation("c1").map { it.toStep() })

        dao.insertArtifacts(listOf(ArtifactEntity("c1", "/w/plan.md", "plan.md", GzipUtils.compress("# Plan"))))
        // The same path under another conversation is a separate row, and a null content is stored
        // as null.
        dao.insertArtifacts(listOf(ArtifactEntity("c2", "/w/plan.md", "plan.md", null)))
        // Content goes in through GzipUtils.compress and must come out equal through decompress.
        assertEquals("# Plan", GzipUtils.decompress(dao.getArtifact("c1", "/w/plan.md")!!.compressedContent!!))
        assertNull(dao.getArtifact("c2", "/w/plan.md")!!.compressedContent)

        dao.deleteConversationById("c2")
        assertNull(dao.getConversation("c2"))
        db.close()
    }

    @Test
    fun credentialsAndProfilesSurviveANewRepository() {
        val prefs = UserPreferencesRepository(context)
        prefs.saveProfile(GatewayProfile("home", "http://10.0.2.2:3883", token = "a"))
        prefs.saveProfile(GatewayProfile("work", "https://gw.example", "id", "secret", "b"))
        // Saving under an existing name replaces that profile: home ends with port 3884 and token
        // c.
        prefs.saveProfile(GatewayProfile("home", "http://10.0.2.2:3884", token = "c"))
        // Selecting work copies its fields into the credentials, which must survive deleting the
        // profile next.
        prefs.selectProfile(prefs.profilesFlow.value.first { it.name == "work" })
        prefs.deleteProfile("work")

        val again = UserPreferencesRepository(context)
        // The credentials still hold the deleted work profile's URL, id, secret and token, because
        // selection copied them.
        assertEquals(Credentials("https://gw.example", "id", "secret", "b"), again.credentialsFlow.value)
        // Only the replaced home profile remains.
        assertEquals(listOf(GatewayProfile("home", "http://10.0.2.2:3884", token = "c")), again.profilesFlow.value)
    }
}
