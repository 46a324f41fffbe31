/*
 * Declares the Room queries behind the local cache: one-shot suspend reads and writes for
 * conversations, steps, artifacts and agents, plus Flow queries that Room re-emits whenever their
 * table changes. All four inserts use REPLACE, so a row whose primary key already exists is
 * overwritten instead of failing.
 */
package dev.fenvomex.antimatter.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AppDao {
    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun getConversation(id: String): ConversationEntity?

    @Query("SELECT * FROM conversations")
    suspend fun getAllConversationsSnapshot(): List<ConversationEntity>

    @Query("SELECT * FROM conversations ORDER BY lastModified DESC")
    fun getAllConversationsFlow(): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations WHERE agentId = :agentId ORDER BY lastModified DESC")
    fun getConversationsForAgentFlow(agentId: String): Flow<List<ConversationEntity>>

    /**
     * REPLACE swaps out the whole row, so the stored scrollIndex and scrollOffset become whatever
     * the passed entity holds, which is 0 by default.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConversation(conversation: ConversationEntity)

    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun deleteConversationById(id: String)

    /**
     * Touches only the two scroll columns and leaves title, lastModified and stepCount as they
     * are; an unknown cid updates no row.
     */
    @Query("UPDATE conversations SET scrollIndex = :index, scrollOffset = :offset WHERE id = :cid")
    suspend fun updateScrollState(cid: String, index: Int, offset: Int)

    /**
     * Has no ORDER BY, so rows are not guaranteed to come back in stepIndex order.
     */
    @Query("SELECT * FROM steps WHERE conversationId = :id")
    suspend fun getStepsForConversation(id: String): List<StepEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSteps(steps: List<StepEntity>)

    @Query("SELECT * FROM artifacts WHERE conversationId = :cid")
    suspend fun getArtifactsForConversation(cid: String): List<ArtifactEntity>

    @Query("SELECT * FROM artifacts WHERE conversationId = :cid AND path = :path")
    suspend fun getArtifact(cid: String, path: String): ArtifactEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertArtifacts(artifacts: List<ArtifactEntity>)

    @Query("SELECT * FROM agents ORDER BY name")
    fun getAgentsFlow(): Flow<List<AgentEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAgents(agents: List<AgentEntity>)
}
