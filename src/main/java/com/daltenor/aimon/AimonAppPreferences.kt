/*
 * Keeps the app's user settings as process-wide state. Each setting is a private MutableStateFlow
 * exposed read-only as a StateFlow, backed by a single SharedPreferences file. init loads every
 * stored value into its flow once. Each setter calls init first, then updates its flow and queues
 * the write, so callers can collect flows and call setters in any order. A few volatile fields
 * hold UI state that lives only in memory and is never persisted.
 */
package com.daltenor.aimon

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AimonAppPreferences {
    /**
     * Public, unlike the keys, so other code can open the same file by name; every key below is
     * stored in it.
     */
    const val PREFS_NAME = "aimon_prefs"
    private const val KEY_NOTIFICATIONS_ENABLED = "notifications_enabled"
    private const val KEY_SOUND_ENABLED = "sound_enabled"
    private const val KEY_VIBRATION_ENABLED = "vibration_enabled"
    private const val KEY_DEFAULT_MODEL = "default_model_id"
    private const val KEY_BIOMETRIC_LOCK_ENABLED = "biometric_lock_enabled"
    private const val KEY_ANTIGRAVITY_SESSIONS_ENABLED = "antigravity_sessions_enabled"
    private const val KEY_CLAUDE_SESSIONS_ENABLED = "claude_sessions_enabled"
    private const val KEY_CURSOR_SESSIONS_ENABLED = "cursor_sessions_enabled"
    private const val KEY_ANTIGRAVITY_NOTIFS_ENABLED = "antigravity_notifications_enabled"
    private const val KEY_CLAUDE_NOTIFS_ENABLED = "claude_notifications_enabled"
    private const val KEY_CURSOR_NOTIFS_ENABLED = "cursor_notifications_enabled"
    private const val KEY_AUTO_APPROVE_MOBILE_TOOLS = "auto_approve_mobile_tools"
    /**
     * The stored int is clamped to 1..168 both when it is loaded and when it is saved.
     */
    private const val KEY_SESSION_CUTOFF_HOURS = "session_cutoff_hours"
    private const val KEY_DEFAULT_PROVIDER = "default_provider"
    private const val KEY_DEFAULT_CLAUDE_MODEL = "default_claude_model_id"
    private const val KEY_DEFAULT_CURSOR_MODEL = "default_cursor_model_id"

    /**
     * Each initial flow value matches init's default for a missing key, so collectors that start
     * before init see what init would produce on a fresh install.
     */
    private val _notificationsEnabled = MutableStateFlow(true)
    val notificationsEnabled: StateFlow<Boolean> = _notificationsEnabled.asStateFlow()

    private val _soundEnabled = MutableStateFlow(true)
    val soundEnabled: StateFlow<Boolean> = _soundEnabled.asStateFlow()

    private val _vibrationEnabled = MutableStateFlow(true)
    val vibrationEnabled: StateFlow<Boolean> = _vibrationEnabled.asStateFlow()

    private val _defaultModelId = MutableStateFlow("default")
    val defaultModelId: StateFlow<String> = _defaultModelId.asStateFlow()

    private val _biometricLockEnabled = MutableStateFlow(false)
    val biometricLockEnabled: StateFlow<Boolean> = _biometricLockEnabled.asStateFlow()

    private val _antigravitySessionsEnabled = MutableStateFlow(true)
    val antigravitySessionsEnabled: StateFlow<Boolean> = _antigravitySessionsEnabled.asStateFlow()

    private val _claudeSessionsEnabled = MutableStateFlow(true)
    val claudeSessionsEnabled: StateFlow<Boolean> = _claudeSessionsEnabled.asStateFlow()

    private val _cursorSessionsEnabled = MutableStateFlow(true)
    val cursorSessionsEnabled: StateFlow<Boolean> = _cursorSessionsEnabled.asStateFlow()

    private val _antigravityNotificationsEnabled = MutableStateFlow(true)
    val antigravityNotificationsEnabled: StateFlow<Boolean> = _antigravityNotificationsEnabled.asStateFlow()

    private val _claudeNotificationsEnabled = MutableStateFlow(true)
    val claudeNotificationsEnabled: StateFlow<Boolean> = _claudeNotificationsEnabled.asStateFlow()

    private val _cursorNotificationsEnabled = MutableStateFlow(true)
    val cursorNotificationsEnabled: StateFlow<Boolean> = _cursorNotificationsEnabled.asStateFlow()

    private val _autoApproveMobileTools = MutableStateFlow(true)
    val autoApproveMobileTools: StateFlow<Boolean> = _autoApproveMobileTools.asStateFlow()

    /**
     * Always within 1..168 once init or setSessionCutoffHours has run.
     */
    private val _sessionCutoffHours = MutableStateFlow(24)
    val sessionCutoffHours: StateFlow<Int> = _sessionCutoffHours.asStateFlow()

    private val _defaultProvider = MutableStateFlow("antigravity")
    val defaultProvider: StateFlow<String> = _defaultProvider.asStateFlow()

    private val _defaultClaudeModelId = MutableStateFlow("claude-sonnet-4-6")
    val defaultClaudeModelId: StateFlow<String> = _defaultClaudeModelId.asStateFlow()

    private val _defaultCursorModelId = MutableStateFlow("auto")
    val defaultCursorModelId: StateFlow<String> = _defaultCursorModelId.asStateFlow()

    /**
     * Null until the first init; every setter calls init before writing, so by then this points at
     * the preferences file.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Together with the identity check on prefs, this lets repeated init calls return without
     * reloading.
     */
    @Volatile
    private var initialized = false

    /** Conversation ID currently active (null if none). */
    @Volatile
    var activeConversationId: String? = null

    // Named apart from the property's own setter on the JVM.
    @JvmName("updateActiveConversationId")
    fun setActiveConversationId(id: String?) {
        activeConversationId = id
    }

    /** Whether the app is in the foreground. */
    @Volatile
    var isAppInForeground: Boolean = false

    /** Current tab index. */
    @Volatile
    var currentTab: Int = 1

    /**
     * Same JVM-name separation as setActiveConversationId; currentTab is held only in memory and
     * starts at 1 in each new process.
     */
    @JvmName("updateCurrentTab")
    fun setCurrentTab(tab: Int) {
        currentTab = tab
    }

    /**
     * Using the application context means any Activity or Service context yields the same file.
     * Android returns one SharedPreferences object per file name per process, so the identity
     * check makes later calls return early. Loading overwrites any flow value assigned before the
     * first init.
     */
    fun init(context: Context) {
        val appContext = context.applicationContext ?: context
        val sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // This lock-free check serves the common already-loaded case. The repeat inside
        // synchronized stops two threads that race the first call from both loading.
        if (initialized && prefs === sp) return
        synchronized(this) {
            if (initialized && prefs === sp) return
            prefs = sp
            _notificationsEnabled.value = sp.getBoolean(KEY_NOTIFICATIONS_ENABLED, true)
            _soundEnabled.value = sp.getBoolean(KEY_SOUND_ENABLED, true)
            _vibrationEnabled.value = sp.getBoolean(KEY_VIBRATION_ENABLED, true)
            // The elvis covers a null from getString's platform type. ifBlank replaces a stored
            // empty or whitespace value, so "  " loads as "default".
            _defaultModelId.value = sp.getString(KEY_DEFAULT_MODEL, "default")?.ifBlank { "default" } ?: "default"
            _biometricLockEnabled.value = sp.getBoolean(KEY_BIOMETRIC_LOCK_ENABLED, false)
            _antigravitySessionsEnabled.value = sp.getBoolean(KEY_ANTIGRAVITY_SESSIONS_ENABLED, true)
            _claudeSessionsEnabled.value = sp.getBoolean(KEY_CLAUDE_SESSIONS_ENABLED, true)
            _cursorSessionsEnabled.value = sp.getBoolean(KEY_CURSOR_SESSIONS_ENABLED, true)
            _antigravityNotificationsEnabled.value = sp.getBoolean(KEY_ANTIGRAVITY_NOTIFS_ENABLED, true)
            _claudeNotificationsEnabled.value = sp.getBoolean(KEY_CLAUDE_NOTIFS_ENABLED, true)
            _cursorNotificationsEnabled.value = sp.getBoolean(KEY_CURSOR_NOTIFS_ENABLED, true)
            _autoApproveMobileTools.value = sp.getBoolean(KEY_AUTO_APPROVE_MOBILE_TOOLS, true)
            // An out-of-range stored value such as 0 or 500 loads as 1 or 168; the file itself is
            // not rewritten here.
            _sessionCutoffHours.value = sp.getInt(KEY_SESSION_CUTOFF_HOURS, 24).coerceIn(1, 168)
            _defaultProvider.value = sp.getString(KEY_DEFAULT_PROVIDER, "antigravity")?.ifBlank { "antigravity" } ?: "antigravity"
            _defaultClaudeModelId.value = sp.getString(KEY_DEFAULT_CLAUDE_MODEL, "claude-sonnet-4-6")?.ifBlank { "claude-sonnet-4-6" } ?: "claude-sonnet-4-6"
            _defaultCursorModelId.value = sp.getString(KEY_DEFAULT_CURSOR_MODEL, "auto")?.ifBlank { "auto" } ?: "auto"
            // Set last, so the early-return checks see true only after every flow has been loaded.
            initialized = true
        }
    }

    /**
     * Matching ignores case and surrounding spaces, so an upper-case name padded with spaces still
     * matches. Any unrecognised or empty source falls back to the first provider's flag rather
     * than false. The result is the current in-memory value, which is the default if init has not
     * run.
     */
    fun isProviderSessionEnabled(source: String): Boolean {
        val normalized = source.trim().lowercase()
        return when (normalized) {
            "antigravity" -> _antigravitySessionsEnabled.value
            "claude" -> _claudeSessionsEnabled.value
            "cursor" -> _cursorSessionsEnabled.value
            else -> _antigravitySessionsEnabled.value
        }
    }

    /**
     * Same normalisation and fallback as isProviderSessionEnabled, applied to the per-provider
     * notification flags. The global notificationsEnabled flag is not consulted.
     */
    fun isProviderNotificationEnabled(source: String): Boolean {
        val normalized = source.trim().lowercase()
        return when (normalized) {
            "antigravity" -> _antigravityNotificationsEnabled.value
            "claude" -> _claudeNotificationsEnabled.value
            "cursor" -> _cursorNotificationsEnabled.value
            else -> _antigravityNotificationsEnabled.value
        }
    }

    /**
     * Every setter follows this order. init comes first, so prefs is set and a later init cannot
     * overwrite the new value. The flow update comes next, so collectors see the change at once.
     * apply() then commits in memory and writes to disk asynchronously, reporting no failure.
     */
    fun setNotificationsEnabled(context: Context, enabled: Boolean) {
        init(context)
        _notificationsEnabled.value = enabled
        prefs?.edit()?.putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled)?.apply()
    }

    fun setSoundEnabled(context: Context, enabled: Boolean) {
        init(context)
        _soundEnabled.value = enabled
        prefs?.edit()?.putBoolean(KEY_SOUND_ENABLED, enabled)?.apply()
    }

    fun setVibrationEnabled(context: Context, enabled: Boolean) {
        init(context)
        _vibrationEnabled.value = enabled
        prefs?.edit()?.putBoolean(KEY_VIBRATION_ENABLED, enabled)?.apply()
    }

    /**
     * A blank id is stored as "default", the same value init substitutes, so the flow and the file
     * agree.
     */
    fun setDefaultModelId(context: Context, modelId: String) {
        init(context)
        val normalized = modelId.ifBlank { "default" }
        _defaultModelId.value = normalized
        prefs?.edit()?.putString(KEY_DEFAULT_MODEL, normalized)?.apply()
    }

    fun setBiometricLockEnabled(context: Context, enabled: Boolean) {
        init(context)
        _biometricLockEnabled.value = enabled
        prefs?.edit()?.putBoolean(KEY_BIOMETRIC_LOCK_ENABLED, enabled)?.apply()
    }

    /**
     * This flag is also the fallback in isProviderSessionEnabled, so turning it off makes
     * unrecognised sources report false too.
     */
    fun setAntigravitySessionsEnabled(context: Context, enabled: Boolean) {
        init(context)
        _antigravitySessionsEnabled.value = enabled
        prefs?.edit()?.putBoolean(KEY_ANTIGRAVITY_SESSIONS_ENABLED, enabled)?.apply()
    }

    fun setClaudeSessionsEnabled(context: Context, enabled: Boolean) {
        init(context)
        _claudeSessionsEnabled.value = enabled
        prefs?.edit()?.putBoolean(KEY_CLAUDE_SESSIONS_ENABLED, enabled)?.apply()
    }

    fun setCursorSessionsEnabled(context: Context, enabled: Boolean) {
        init(context)
        _cursorSessionsEnabled.value = enabled
        prefs?.edit()?.putBoolean(KEY_CURSOR_SESSIONS_ENABLED, enabled)?.apply()
    }

    /**
     * This flag is also the fallback in isProviderNotificationEnabled, so turning it off silences
     * unrecognised sources as well.
     */
    fun setAntigravityNotificationsEnabled(context: Context, enabled: Boolean) {
        init(context)
        _antigravityNotificationsEnabled.value = enabled
        prefs?.edit()?.putBoolean(KEY_ANTIGRAVITY_NOTIFS_ENABLED, enabled)?.apply()
    }

    fun setClaudeNotificationsEnabled(context: Context, enabled: Boolean) {
        init(context)
        _claudeNotificationsEnabled.value = enabled
        prefs?.edit()?.putBoolean(KEY_CLAUDE_NOTIFS_ENABLED, enabled)?.apply()
    }

    fun setCursorNotificationsEnabled(context: Context, enabled: Boolean) {
        init(context)
        _cursorNotificationsEnabled.value = enabled
        prefs?.edit()?.putBoolean(KEY_CURSOR_NOTIFS_ENABLED, enabled)?.apply()
    }

    fun setAutoApproveMobileTools(context: Context, enabled: Boolean) {
        init(context)
        _autoApproveMobileTools.value = enabled
        prefs?.edit()?.putBoolean(KEY_AUTO_APPROVE_MOBILE_TOOLS, enabled)?.apply()
    }

    /**
     * For example, 0 becomes 1, 200 becomes 168, and 48 is unchanged; the clamped value is both
     * emitted and stored.
     */
    fun setSessionCutoffHours(context: Context, hours: Int) {
        init(context)
        val normalized = hours.coerceIn(1, 168)
        _sessionCutoffHours.value = normalized
        prefs?.edit()?.putInt(KEY_SESSION_CUTOFF_HOURS, normalized)?.apply()
    }

    /**
     * Input that matches one of the three names after trimming and lowercasing is stored in
     * lowercase. Anything else, including blank input, becomes the fallback name that init also
     * uses as the default. The stored value is therefore always a name the provider checks above
     * match directly.
     */
    fun setDefaultProvider(context: Context, provider: String) {
        init(context)
        val normalized = when (provider.trim().lowercase()) {
            "claude" -> "claude"
            "cursor" -> "cursor"
            else -> "antigravity"
        }
        _defaultProvider.value = normalized
        prefs?.edit()?.putString(KEY_DEFAULT_PROVIDER, normalized)?.apply()
    }

    /**
     * A blank id falls back to the same hard-coded default init uses. A non-blank id is stored
     * exactly as given, without trimming.
     */
    fun setDefaultClaudeModelId(context: Context, modelId: String) {
        init(context)
        val normalized = modelId.ifBlank { "claude-sonnet-4-6" }
        _defaultClaudeModelId.value = normalized
        prefs?.edit()?.putString(KEY_DEFAULT_CLAUDE_MODEL, normalized)?.apply()
    }

    /**
     * Same rule as setDefaultClaudeModelId, with this setting's own default, which also matches
     * init.
     */
    fun setDefaultCursorModelId(context: Context, modelId: String) {
        init(context)
        val normalized = modelId.ifBlank { "auto" }
        _defaultCursorModelId.value = normalized
        prefs?.edit()?.putString(KEY_DEFAULT_CURSOR_MODEL, normalized)?.apply()
    }
}
