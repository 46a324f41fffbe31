package dev.fenvomex.antimatter.core.data

import androidx.room.Database
import androidx.room.RoomDatabase

/** The local cache of conversations, their steps and artifacts, and the known agents. */
@Database(
    entities = [ConversationEntity::class, StepEntity::class, ArtifactEntity::class, AgentEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao
}
