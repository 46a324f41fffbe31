package dev.fenvomex.antimatter.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import dev.fenvomex.antimatter.core.network.BridgeWebSocket
import dev.fenvomex.antimatter.core.network.TrajectoryStep

/** A conversation known to this device, with the list position it was last read at. */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val title: String,
    val lastModified: Long,
    val agentId: String,
    val stepCount: Int,
    val scrollIndex: Int = 0,
    val scrollOffset: Int = 0,
)

/** One cached step, kept as gzip-compressed JSON of its TrajectoryStep. */
@Entity(tableName = "steps", primaryKeys = ["conversationId", "stepIndex"])
class StepEntity(
    val conversationId: String,
    val stepIndex: Int,
    val compressedJson: ByteArray,
) {
    fun toStep(): TrajectoryStep =
        BridgeWebSocket.gson.fromJson(GzipUtils.decompress(compressedJson), TrajectoryStep::class.java)

    companion object {
        fun of(conversationId: String, step: TrajectoryStep) =
            StepEntity(conversationId, step.stepIndex, GzipUtils.compress(BridgeWebSocket.gson.toJson(step)))
    }
}

/** An artifact file of a conversation; content is null until it has been downloaded. */
@Entity(tableName = "artifacts", primaryKeys = ["conversationId", "path"])
class ArtifactEntity(
    val conversationId: String,
    val path: String,
    val name: String,
    val compressedContent: ByteArray?,
)

@Entity(tableName = "agents")
data class AgentEntity(
    @PrimaryKey val id: String,
    val name: String,
)
