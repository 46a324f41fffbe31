/*
 * Keeps speech dictation state and pushes merged composer text through onTextUpdated. startSession
 * saves the existing text as the committed prefix. Partial results are shown on top of that prefix
 * but not saved, final results are merged into it, and manual edits replace it. After a final
 * result, or a no-match or timeout error, onRestartRecognizer runs again while the user still
 * wants dictation; otherwise listening ends and onListeningStateChanged reports false.
 */
package dev.fenvomex.antimatter.feature.chat

/**
 * Manages continuous speech-to-text dictation state so finalized utterances append
 * to the composer text without replacing or wiping content typed before the mic starts.
 */
class SpeechDictationSession(
    private val onTextUpdated: (String) -> Unit,
    private val onRestartRecognizer: () -> Unit = {},
) {
    /** true while the recognizer is ACTIVELY processing speech */
    var isListening = false
        private set

    /** true if the user explicitly started dictation — controls auto-restart loop */
    var userRequestedListening = false
        private set

    // Only final results and manual edits change this.
    var committedPrefix: String = ""
        private set

    var livePartial: String = ""
        private set

    var onListeningStateChanged: ((Boolean) -> Unit)? = null

    fun startSession(initialText: String) {
        committedPrefix = initialText
        livePartial = ""
        userRequestedListening = true
        isListening = true
        onListeningStateChanged?.invoke(true)
    }

    fun stopSession() {
        userRequestedListening = false
        isListening = false
        livePartial = ""
        onListeningStateChanged?.invoke(false)
    }

    fun onManualTextChanged(newText: String) {
        committedPrefix = newText
        livePartial = ""
    }

    fun onPartialRecognition(partial: String) {
        // Partials that arrive after stopSession are dropped, so they cannot overwrite the
        // composer.
        if (!isListening) return
        livePartial = partial
        if (partial.isNotBlank()) {
            onTextUpdated(mergeDictatedText(committedPrefix, partial))
        }
    }

    fun onFinalRecognition(finalUtterance: String) {
        if (finalUtterance.isNotBlank()) {
            committedPrefix = mergeDictatedText(committedPrefix, finalUtterance)
            onTextUpdated(committedPrefix)
        }
        livePartial = ""
        // A restart keeps isListening true and fires no state callback, so listeners see no stop
        // between utterances.
        if (userRequestedListening) {
            isListening = true
            onRestartRecognizer()
        } else {
            isListening = false
            onListeningStateChanged?.invoke(false)
        }
    }

    fun onRecognitionError(errorCode: Int) {
        // Only these two codes allow a restart; any other code ends the session.
        val recoverable = errorCode == android.speech.SpeechRecognizer.ERROR_NO_MATCH ||
            errorCode == android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT
        if (userRequestedListening && recoverable) {
            isListening = true
            onRestartRecognizer()
        } else {
            userRequestedListening = false
            isListening = false
            livePartial = ""
            onListeningStateChanged?.invoke(false)
        }
    }
}
