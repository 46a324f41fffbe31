/*
 * Supplies the app-wide storage singletons through Hilt: one Room database file and one
 * preferences repository, with the DAO taken from that database on each injection.
 */
package dev.fenvomex.antimatter.core.data

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    /**
     * Without migrations, any schema version change drops and recreates every table, so the cache
     * is rebuilt empty.
     */
    @Provides
    @Singleton
    fun provideAppDatabase(@ApplicationContext ctx: Context, userPrefs: UserPreferencesRepository): AppDatabase =
        Room.databaseBuilder(ctx, AppDatabase::class.java, "antimatter.db")
            .fallbackToDestructiveMigration(dropAllTables = true)
            .build()

    @Provides
    @Singleton
    fun provideUserPrefs(@ApplicationContext ctx: Context): UserPreferencesRepository = UserPreferencesRepository(ctx)

    @Provides
    fun provideAppDao(db: AppDatabase): AppDao = db.appDao()
}
