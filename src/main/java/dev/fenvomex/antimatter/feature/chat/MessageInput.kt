/*
 * Builds the chat prompt input for a Compose screen. It derives the slash-command list,
 * placeholder text and image-attachment support from the active provider name and whether the
 * session is interactive, then stacks a suggestion popup, a read-only banner, an image preview and
 * the input row. Voice dictation uses one Android SpeechRecognizer whose listener passes partial
 * results, final results and errors into a remembered SpeechDictationSession; that session writes
 * the shared text state and asks for the recognizer to be restarted. Dictation begins only through
 * startListening, which checks permission, then calls startSession before the recognizer's
 * startListening, and it ends through stopListening.
 */
package dev.fenvomex.antimatter.feature.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Default catalog, used for any provider other than "claude" or "cursor" (see
 * slashCommandCatalogForProvider); the suggestion filter keeps list order, so this order is the
 * order shown.
 */
val slashCommandCatalog: List<SlashCommandSpec> = listOf(
    SlashCommandSpec("/clear", "Clear active chat & start a fresh conversation", true),
    SlashCommandSpec("/model", "Switch the AI model for this session", true),
    SlashCommandSpec("/provider", "Switch AI provider (Antigravity, Claude Code, Cursor)", true),
    SlashCommandSpec("/claude", "Switch active provider to Claude Code CLI", true),
    SlashCommandSpec("/cursor", "Switch active provider to Cursor Agent CLI", true),
    SlashCommandSpec("/agy", "Switch active provider to Google Antigravity", true),
    SlashCommandSpec("/compact", "Compact & summarize conversation history to free context", true),
    SlashCommandSpec("/help", "Show available slash commands & CLI shortcuts", true),
    SlashCommandSpec("/usage", "Show Antigravity model quota & reset timers", true),
    SlashCommandSpec("/credits", "Show Google One AI credit balance", true),
    SlashCommandSpec("/agents", "List available subagents", true),
    SlashCommandSpec("/skills", "List installed workspace & built-in skills", true),
    SlashCommandSpec("/settings", "Open app Settings tab", true),
    SlashCommandSpec("/plan", "Enter step-by-step planning mode", false),
    SlashCommandSpec("/grill-me", "Interactive interview to resolve design decisions", false),
    SlashCommandSpec("/goal", "Thorough autonomous execution until goal is achieved", false),
    SlashCommandSpec("/boost", "Deep multi-perspective thinking & verification", false),
    SlashCommandSpec("/teamwork", "Coordinate autonomous subagents in parallel", false),
    SlashCommandSpec("/learn", "Persist a correction or workflow insight as a skill", false),
    SlashCommandSpec("/schedule", "Run an instruction on a schedule or timer", false),
    SlashCommandSpec("/browser", "Launch headless browser automation", false),
    SlashCommandSpec("/effort", "Set reasoning effort (low, medium, high, max)", false),
    SlashCommandSpec("/btw", "Ask a quick side question without altering main task", false)
)

/**
 * Chosen when the trimmed, lowercased provider is exactly "claude".
 */
val claudeSlashCommandCatalog: List<SlashCommandSpec> = listOf(
    SlashCommandSpec("/compact", "Compact conversation context in-place via Claude CLI", true),
    SlashCommandSpec("/clear", "Clear screen and start a fresh Claude Code session", true),
    SlashCommandSpec("/new", "Start a fresh Claude Code session", true),
    SlashCommandSpec("/help", "Show available commands and usage guide", true),
    SlashCommandSpec("/model", "View or switch active AI model", true),
    SlashCommandSpec("/effort", "Set reasoning effort level (low, medium, high, max)", false),
    SlashCommandSpec("/plan", "Enter structured planning mode before execution", false),
    SlashCommandSpec("/doctor", "Diagnose session & gateway connection health", true),
    SlashCommandSpec("/status", "Show active provider, session & connection status", true),
    SlashCommandSpec("/provider", "Switch default AI CLI provider", true),
    SlashCommandSpec("/claude", "Switch to Claude Code CLI provider", true),
    SlashCommandSpec("/cursor", "Switch to Cursor Agent CLI provider", true),
    SlashCommandSpec("/agy", "Switch to Google Antigravity CLI provider", true),
    SlashCommandSpec("/settings", "Open connection & notification settings", true)
)

/**
 * Chosen for "cursor"; only this list passes the optional fourth argument, on "/models" ("/model
 * ") and "/ask" ("/ask ").
 */
val cursorSlashCommandCatalog: List<SlashCommandSpec> = listOf(
    SlashCommandSpec("/compact", "Summarize & compact session into a fresh Cursor context", true),
    SlashCommandSpec("/summarize", "Summarize & compact session into a fresh Cursor context", true),
    SlashCommandSpec("/clear", "Clear screen and start a fresh Cursor Agent session", true),
    SlashCommandSpec("/new", "Start a fresh Cursor Agent session", true),
    SlashCommandSpec("/help", "Show available commands and usage guide", true),
    SlashCommandSpec("/model", "View or switch active AI model", true),
    SlashCommandSpec("/models", "List available models", true, "/model "),
    SlashCommandSpec("/plan", "Switch to plan mode before execution", false),
    SlashCommandSpec("/ask", "Ask a question in read-only / Q&A mode", false, "/ask "),
    SlashCommandSpec("/status", "Show active provider, session & connection status", true),
    SlashCommandSpec("/provider", "Switch default AI CLI provider", true),
    SlashCommandSpec("/claude", "Switch to Claude Code CLI provider", true),
    SlashCommandSpec("/cursor", "Switch to Cursor Agent CLI provider", true),
    SlashCommandSpec("/agy", "Switch to Google Antigravity CLI provider", true),
    SlashCommandSpec("/settings", "Open connection & notification settings", true)
)

/**
 * Holds the command strings of the default catalog only; commands that exist only in the Claude or
 * Cursor lists, such as "/new" or "/doctor", are not included.
 */
val slashCommands: List<String> = slashCommandCatalog.map { it.command }

/**
 * Joins an utterance to existing text with one space. For example, prefix "fix bug  " and
 * utterance " now " give "fix bug now". A blank utterance returns the prefix unchanged, trailing
 * spaces included. A blank prefix such as "  " is dropped, so the result is just "now".
 */
internal fun mergeDictatedText(prefix: String, utterance: String): String {
    val clean = utterance.trim()
    if (clean.isEmpty()) return prefix
    return if (prefix.isBlank()) {
        clean
    } else {
        "${prefix.trimEnd()} $clean"
    }
}

/**
 * Matches after trim and lowercase, so " Claude " gets the Claude text; an empty or unknown name
 * falls back to the Antigravity wording.
 */
internal fun placeholderForProvider(provider: String): String {
    return when (provider.trim().lowercase()) {
        "claude" -> "Ask Claude Code or type /..."
        "cursor" -> "Ask Cursor Agent or type /..."
        "ide" -> "Ask Antigravity IDE or type /..."
        else -> "Ask Google Antigravity or type /..."
    }
}

/**
 * A non-interactive session gets the fixed notice whatever the provider is.
 */
internal fun effectivePlaceholderForSession(provider: String, isInteractive: Boolean): String {
    return if (!isInteractive) "Bi-directional communication is not possible with this agent" else placeholderForProvider(provider)
}

/**
 * Returns true only for interactive sessions whose provider is not cursor or claude; "ide",
 * "antigravity" and the empty string all allow images.
 */
internal fun isImageAttachmentSupportedForSession(provider: String, isInteractive: Boolean): Boolean {
    if (!isInteractive) return false
    return when (provider.trim().lowercase()) {
        "cursor", "claude" -> false
        else -> true
    }
}

/**
 * Checks case-insensitive substrings in branch order, so a reason containing both "PID" and
 * "exited" gets the terminal title because the first branch wins; a reason matching neither branch
 * gets the IDE title.
 */
internal fun resolveNonInteractiveBadgeTitle(nonInteractiveReason: String): String {
    val reason = nonInteractiveReason.trim()
    return when {
        reason.contains("terminal session", ignoreCase = true) || reason.contains("PID", ignoreCase = true) -> "READ-ONLY TERMINAL SESSION"
        reason.contains("Inactive CLI session", ignoreCase = true) || reason.contains("exited", ignoreCase = true) || reason.contains("no live process", ignoreCase = true) -> "INACTIVE CLI SESSION"
        else -> "READ-ONLY IDE AGENT"
    }
}

/**
 * Replaces a blank reason (empty or whitespace only) with the default sentence; any other reason
 * is returned as given, without trimming.
 */
internal fun resolveNonInteractiveBannerText(nonInteractiveReason: String): String {
    return nonInteractiveReason.ifBlank { "Bi-directional communication is not possible with this agent." }
}

/**
 * Uses the same trim and lowercase as placeholderForProvider; any other name, including "ide",
 * gets the default catalog.
 */
internal fun slashCommandCatalogForProvider(provider: String): List<SlashCommandSpec> {
    return when (provider.trim().lowercase()) {
        "claude" -> claudeSlashCommandCatalog
        "cursor" -> cursorSlashCommandCatalog
        else -> slashCommandCatalog
    }
}

/**
 * Example: an 800dp screen with a 300dp keyboard gives 800-300-80=420 and 420*0.4=168, so 168. A
 * 640dp screen gives 260*0.4=104. With a 400dp screen, 20 is raised to 180, and 180*0.4=72 is
 * clamped up to 88. The result always stays in 88..168.
 */
internal fun computeMaxPromptInputHeightDp(screenHeightDp: Int, imeBottomDp: Int): Int {
    val chromeReserveDp = 80
    val availableDp = (screenHeightDp - imeBottomDp - chromeReserveDp).coerceAtLeast(180)
    return (availableDp * 0.4f).toInt().coerceIn(88, 168)
}

/**
 * Keeps the text and listening state locally. The parent supplies the generating flag, provider,
 * interactivity and selected image, and gets results back only through onSend, onCancel and
 * onSelectImage.
 */
@Composable
fun MessageInput(
    isGenerating: Boolean,
    onSend: (String) -> Unit,
    onCancel: () -> Unit,
    selectedImageUri: Uri? = null,
    onSelectImage: (Uri?) -> Unit = {},
    activeProvider: String = "antigravity",
    isInteractive: Boolean = true,
    nonInteractiveReason: String = "",
    modifier: Modifier = Modifier
) {
    // The MutableState objects are kept alongside the delegated vars because textState and
    // isListeningState are passed whole to MessageInputRowContent, so both sides read and write
    // the same state.
    val textState = remember { mutableStateOf("") }
    var text by textState
    val isListeningState = remember { mutableStateOf(false) }
    var isListening by isListeningState
    val haptic = LocalHapticFeedback.current
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // The keyboard inset is read in pixels on each recomposition and truncated to whole dp, so the
    // prompt's maximum height shrinks while the keyboard is shown.
    val imeBottom = WindowInsets.ime.getBottom(density)
    val imeBottomDp = with(density) { imeBottom.toDp().value.toInt() }
    val maxPromptHeightDp = computeMaxPromptInputHeightDp(configuration.screenHeightDp, imeBottomDp).dp
    // Each of these is keyed on its inputs, so it is recomputed only when the provider or
    // interactivity changes.
    val slashCatalog = remember(activeProvider) { slashCommandCatalogForProvider(activeProvider) }
    val effectivePlaceholder = remember(activeProvider, isInteractive) {
        effectivePlaceholderForSession(activeProvider, isInteractive)
    }
    val supportsInputImages = remember(activeProvider, isInteractive) {
        isImageAttachmentSupportedForSession(activeProvider, isInteractive)
    }

    // When the session stops allowing images while one is still selected (for example after
    // switching to "claude"), this clears it through onSelectImage(null); it re-runs whenever
    // either key changes.
    LaunchedEffect(supportsInputImages, selectedImageUri) {
        if (!supportsInputImages && selectedImageUri != null) {
            onSelectImage(null)
        }
    }

    // Restart requests are posted through this handler, so setRecognitionListener and
    // startListening run on the main thread, which SpeechRecognizer requires.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // The recognizer is null when recognition is unavailable or creation throws; every later use
    // null-checks it, and startListening refuses to begin without it.
    val speechRecognizer = remember(context) {
        runCatching {
            if (SpeechRecognizer.isRecognitionAvailable(context)) {
                SpeechRecognizer.createSpeechRecognizer(context)
            } else {
                null
            }
        }.getOrNull()
    }
    // Destroys the recognizer when this composable leaves composition or the instance changes; any
    // exception from destroy is swallowed.
    DisposableEffect(speechRecognizer) {
        onDispose {
            runCatching { speechRecognizer?.destroy() }
        }
    }
    // Partial results are enabled so that onPartialResults fires. With at most one result,
    // firstOrNull in the listener sees the only candidate. The language tag is taken from the
    // default locale when this is remembered.
    val recognizerIntent = remember(context) {
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra("calling_package", context.packageName)
        }
    }
    // Lets the restart callback reach the listener, which is created after the session
    val listenerHolder = remember { arrayOfNulls<RecognitionListener>(1) }
    // The session reports text by assigning text. Its restart request is posted to the main
    // thread, where it reattaches the listener from listenerHolder before calling startListening
    // again.
    val dictationSession = remember {
        SpeechDictationSession(
            onTextUpdated = { updatedValue -> text = updatedValue },
            onRestartRecognizer = {
                mainHandler.post {
                    if (speechRecognizer != null) {
                        runCatching {
                            listenerHolder[0]?.let { speechRecognizer.setRecognitionListener(it) }
                            speechRecognizer.startListening(recognizerIntent)
                        }
                    }
                }
            }
        ).apply {
            // Assigned after construction; the listener calls it through ?.invoke, so a missing
            // callback is skipped.
            onListeningStateChanged = { listening -> isListening = listening }
        }
    }
    // Keyed on the session, so one listener object serves the remembered session.
    val recognitionListener = remember(dictationSession) {
        object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                // Checking userRequestedListening stops a late callback after a stop from turning the
                // listening indicator back on.
                if (dictationSession.userRequestedListening) dictationSession.onListeningStateChanged?.invoke(true)
            }
            /**
             * These callbacks are ignored; the session reacts only to ready, end-of-speech, error,
             * partial and final events.
             */
            override fun onBeginningOfSpeech() = Unit
            override fun onRmsChanged(rmsdB: Float) = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            /**
             * End of speech only turns the indicator off; the session itself continues until
             * results or an error arrive.
             */
            override fun onEndOfSpeech() = dictationSession.onListeningStateChanged?.invoke(false) ?: Unit

            /**
             * ERROR_NO_MATCH and ERROR_SPEECH_TIMEOUT are treated as silence, so an active session
             * keeps listening. Any other error ends the session (SpeechDictationSession decides).
             */
            override fun onError(error: Int) = dictationSession.onRecognitionError(error)

            /**
             * The recognizer stops after each utterance. The session restarts it while dictation is
             * active, which keeps dictation continuous until stopListening runs.
             */
            override fun onResults(results: Bundle?) {
                // Takes the first hypothesis, trimmed; a missing bundle or list gives "".
                val spoken = results
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.trim()
                    .orEmpty()
                // The final text is passed on even when it is empty.
                dictationSession.onFinalRecognition(spoken)
            }

            override fun onPartialResults(partialResults: Bundle?) {
                val partial = partialResults
                    ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.trim()
                    .orEmpty()
                // Empty partials are not forwarded, so the session only sees non-empty interim
                // text.
                if (partial.isEmpty()) return
                // A partial replaces the in-progress text after the committed prefix.
                dictationSession.onPartialRecognition(partial)
            }

            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        }
    }
    // Assigned on every recomposition, so the holder already has the listener before any posted
    // restart runs.
    listenerHolder[0] = recognitionListener
    // Repeats the granted path of startListening once the user allows the microphone; on denial
    // nothing happens and isListening stays false.
    val recordAudioPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { didGrantPermission ->
        if (didGrantPermission) {
            // The session starts from the current text and is marked active before the recognizer
            // starts, so callbacks that check userRequestedListening see a started session.
            dictationSession.startSession(text)
            isListening = true
            runCatching {
                speechRecognizer?.setRecognitionListener(recognitionListener)
                speechRecognizer?.startListening(recognizerIntent)
            }
        }
    }

    val startListening = startListening@{
        // With no recognizer nothing would ever end the session, so dictation doesn't start.
        if (speechRecognizer == null) return@startListening
        // Permission is checked on every start, so a permission revoked while the app runs leads
        // back to the request.
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        if (hasPermission) {
            dictationSession.startSession(text)
            isListening = true
            runCatching {
                speechRecognizer?.setRecognitionListener(recognitionListener)
                speechRecognizer?.startListening(recognizerIntent)
            }
        } else {
            // The recordAudioPermissionLauncher callback above handles the answer.
            recordAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Stops the session first, so late callbacks see no user request, then clears the indicator,
    // then stops the recognizer; exceptions from the recognizer are swallowed.
    val stopListening = {
        dictationSession.stopSession()
        isListening = false
        runCatching { speechRecognizer?.stopListening() }
    }

    // A null uri (picker dismissed) is ignored, so any current image stays selected.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            onSelectImage(uri)
        }
    }

    // Suggestions appear only while the text, ignoring leading whitespace, is a single token
    // starting with "/". A command matches by name prefix or by its description containing the
    // query without the slash. "/pl" matches "/plan". In the Cursor list, "/sum" also matches
    // "/compact" through "Summarize". A lone "/" leaves an empty query, which every description
    // contains, so the whole catalog is listed.
    val matchingSlashCommands = remember(text, slashCatalog) {
        val t = text.trimStart()
        if (!t.startsWith("/") || t.contains(' ') || t.contains('\n')) {
            emptyList()
        } else {
            val query = t.lowercase()
            slashCatalog.filter {
                it.command.lowercase().startsWith(query) || 
                it.description.lowercase().contains(query.removePrefix("/"))
            }
        }
    }

    // The vertical gradient fades from transparent into the surface color behind the input area.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        MaterialTheme.colorScheme.surface.copy(alpha = 0.8f),
                        MaterialTheme.colorScheme.surface
                    )
                )
            )
            .padding(top = 8.dp)
    ) {
        // imePadding lifts the column above the keyboard, while maxPromptHeightDp separately
        // limits how tall the prompt can grow.
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .imePadding()
        ) {
            // Advanced Slash command suggestions popup
            if (matchingSlashCommands.isNotEmpty() && !isGenerating) {
                // The popup stays hidden while a response is generating, even when the text
                // matches, and is capped at 220dp tall.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 220.dp)
                        .padding(bottom = 10.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFF141722),
                    tonalElevation = 8.dp,
                    border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFF2E364F))
                ) {
                    // The trailing lambda replaces the prompt text with the value it is given.
                    SlashCommandList(matchingSlashCommands, haptic, stopListening, onSend, dictationSession, isListening) { text = it }
                }
            }

            // The banner shows only for non-interactive sessions; the test tag lets UI tests find
            // it.
            if (!isInteractive) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("non_interactive_session_banner"),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFF231815),
                    border = androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFD97706).copy(alpha = 0.7f))
                ) {
                    // The banner receives the raw reason string.
                    NonInteractiveBanner(nonInteractiveReason)
                }
            }

            // The preview shows whenever a uri is set; the LaunchedEffect above clears the uri
            // when images are not supported.
            if (selectedImageUri != null) {
                Surface(
                    modifier = Modifier.padding(bottom = 12.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.9f),
                    tonalElevation = 0.dp
                ) {
                    SelectedImagePreview(onSelectImage)
                }
            }

            // The prompt's height stays between 52dp and the computed maximum; the border turns
            // red while listening, and the fill is darker for non-interactive sessions.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp, max = maxPromptHeightDp),
                shape = RoundedCornerShape(26.dp),
                color = if (!isInteractive) Color(0xFF121216) else Color(0xFF16161B),
                tonalElevation = 0.dp,
                border = androidx.compose.foundation.BorderStroke(
                    1.dp,
                    if (isListening) Color(0xFFEF4444) else Color(0xFF383842)
                )
            ) {
                // MessageInputRowContent is called with the shared state objects and the start and
                // stop actions, and the trailing () invokes the composable it returns.
                MessageInputRowContent(
                    isInteractive, dictationSession, photoPickerLauncher, supportsInputImages,
                    haptic, stopListening, startListening, isGenerating, onCancel,
                    selectedImageUri, onSend, textState, effectivePlaceholder, isListeningState
                )()
            }
        }
    }
}
