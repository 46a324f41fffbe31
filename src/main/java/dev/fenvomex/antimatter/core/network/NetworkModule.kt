/*
 * Binds one BridgeWebSocket for the whole app through Hilt, built with the application context.
 */
package dev.fenvomex.antimatter.core.network

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    @Provides
    @Singleton
    fun provideBridgeWebSocket(@ApplicationContext ctx: Context): BridgeWebSocket = BridgeWebSocket(ctx)
}
