package com.daltenor.selfupdate

/** The outcomes of a package installer session that SelfUpdateController reacts to. */
sealed class InstallEvent {
    object Success : InstallEvent()
    object Conflict : InstallEvent()
}
