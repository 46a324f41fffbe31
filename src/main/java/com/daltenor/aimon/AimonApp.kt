/*
 * Application class set up for Hilt injection; it installs the crash handler after the base
 * onCreate runs.
 */
package com.daltenor.aimon

import android.app.Application

import dagger.hilt.android.HiltAndroidApp

import dev.fenvomex.antimatter.core.ui.utils.LocalCrashHandler

@HiltAndroidApp(Application::class)
class AimonApp : Hilt_AimonApp() {
    override fun onCreate() {
        super.onCreate()
        LocalCrashHandler.install(this)
    }
}
