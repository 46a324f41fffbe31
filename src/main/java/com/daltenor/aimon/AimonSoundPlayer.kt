/*
 * Synthesizes short chord chimes as 16-bit mono PCM and plays them through an AudioTrack on a
 * background coroutine. Each public method normalizes the source string, picks a fixed list of
 * ChordStep values and passes it to playSynthesizedSequence. That method mixes the steps into a
 * double buffer, scales it to a fixed peak, converts it to shorts, picks an audio usage from the
 * stream volumes and plays the buffer. Callers return at once, each call builds its own track so
 * chimes can overlap, and failures are only logged.
 */
package com.daltenor.aimon

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AimonSoundPlayer {
    private const val SAMPLE_RATE = 44_100
    /**
     * SupervisorJob keeps one failed chime from cancelling the scope for later chimes; the IO
     * dispatcher suits playback that blocks in write and sleep.
     */
    private val soundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Source is trimmed and lowercased, so " Claude " matches "claude", and any other value,
     * including the default "cli", takes the else branch. Only the application context reaches the
     * coroutine. Each sequence ends inside its 640 ms window, for example 250 + 340 = 590 ms for
     * the last else step.
     */
    fun playPromptAnsweredChime(context: Context? = null, source: String = "cli") {
        val appCtx = context?.applicationContext
        val src = source.trim().lowercase()
        soundScope.launch {
            when (src) {
                "claude" -> playSynthesizedSequence(
                    appCtx,
                    listOf(
                        ChordStep(doubleArrayOf(587.33, 739.99, 880.0), 0, 180, gain = 0.82),
                        ChordStep(doubleArrayOf(880.0, 1108.73, 1318.51), 135, 190, gain = 0.86),
                        ChordStep(doubleArrayOf(587.33, 880.0, 1174.66, 1479.98), 270, 360, gain = 0.95),
                    ),
                    640,
                )
                "cursor" -> playSynthesizedSequence(
                    appCtx,
                    listOf(
                        ChordStep(doubleArrayOf(659.25, 783.99, 987.77), 0, 140, gain = 0.82),
                        ChordStep(doubleArrayOf(880.0, 1108.73, 1318.51), 105, 150, gain = 0.88),
                        ChordStep(doubleArrayOf(659.25, 987.77, 1318.51, 1661.22), 210, 320, gain = 0.95),
                    ),
                    640,
                )
                else -> playSynthesizedSequence(
                    appCtx,
                    listOf(
                        ChordStep(doubleArrayOf(523.25, 659.25, 783.99), 0, 170, gain = 0.80),
                        ChordStep(doubleArrayOf(783.99, 987.77, 1174.66), 125, 180, gain = 0.85),
                        ChordStep(doubleArrayOf(523.25, 783.99, 1046.5, 1318.51), 250, 340, gain = 0.95),
                    ),
                    640,
                )
            }
        }
    }

    /**
     * Two-step variant with a 500 ms window; for "claude" the second step ends at 155 + 330 = 485
     * ms.
     */
    fun playAgentQuestionChime(context: Context? = null, source: String = "cli") {
        val appCtx = context?.applicationContext
        val src = source.trim().lowercase()
        soundScope.launch {
            when (src) {
                "claude" -> playSynthesizedSequence(
                    appCtx,
                    listOf(
                        ChordStep(doubleArrayOf(783.99, 987.77, 1174.66), 0, 185, gain = 0.85),
                        ChordStep(doubleArrayOf(987.77, 1174.66, 1479.98), 155, 330, gain = 0.95),
                    ),
                    500,
                )
                "cursor" -> playSynthesizedSequence(
                    appCtx,
                    listOf(
                        ChordStep(doubleArrayOf(987.77, 1244.51, 1479.98), 0, 165, gain = 0.85),
                        ChordStep(doubleArrayOf(1318.51, 1661.22, 1975.53), 140, 310, gain = 0.95),
                    ),
                    500,
                )
                else -> playSynthesizedSequence(
                    appCtx,
                    listOf(
                        ChordStep(doubleArrayOf(698.46, 880.0, 1046.5), 0, 180, gain = 0.85),
                        ChordStep(doubleArrayOf(880.0, 1046.5, 1396.91), 150, 320, gain = 0.95),
                    ),
                    500,
                )
            }
        }
    }

    /**
     * startMs is an offset from the start of the sequence, and gain is shared across all
     * frequencies of the step.
     */
    private data class ChordStep(
        val frequenciesHz: DoubleArray,
        val startMs: Int,
        val durationMs: Int,
        val gain: Double = 0.85,
    )

    private fun playSynthesizedSequence(context: Context?, steps: List<ChordStep>, totalDurationMs: Int) {
        var track: AudioTrack? = null
        try {
            // For 640 ms this gives 44100 * 640 / 1000 = 28224 active samples plus a 7056-sample
            // tail, 35280 in total; the tail is never written and stays silent.
            val totalActiveSamples = SAMPLE_RATE * totalDurationMs / 1000
            val decayTailSamples = (SAMPLE_RATE * 160 / 1000)
            val totalSamples = totalActiveSamples + decayTailSamples
            val mix = DoubleArray(totalSamples)

            for (step in steps) {
                // Long math prevents overflow, and the clamp keeps the start inside the active
                // region; 250 ms maps to sample 11025.
                val startSample = (step.startMs * SAMPLE_RATE.toLong() / 1000L).toInt().coerceIn(0, totalActiveSamples)
                // At least one sample, so the decay divisions below never divide by zero; 340 ms
                // gives 14994 samples.
                val stepSamples = (step.durationMs * SAMPLE_RATE.toLong() / 1000L).toInt().coerceAtLeast(1)
                val attackSamples = (SAMPLE_RATE * 6 / 1000).coerceAtLeast(1)
                // Splitting gain across the chord keeps larger chords from getting louder, for
                // example 0.95 / 4 = 0.2375 per note.
                val perFreqGain = step.gain / step.frequenciesHz.size.coerceAtLeast(1)
                for (i in 0 until stepSamples) {
                    val outIndex = startSample + i
                    // A step that runs past the active region is cut off here rather than spilling
                    // into the tail.
                    if (outIndex >= totalActiveSamples) break
                    val t = i.toDouble() / SAMPLE_RATE
                    // Raised-cosine fade-in from 0 to 1 over the 264-sample (6 ms) attack, which
                    // avoids a click at the start of the step.
                    val a = if (i < attackSamples) {
                        0.5 * (1.0 - kotlin.math.cos(Math.PI * i / attackSamples))
                    } else {
                        1.0
                    }
                    // Decay is relative to step length, so every step falls to e^-2.8, about
                    // 0.061, at its own end.
                    val d = exp(-2.8 * i.toDouble() / stepSamples.toDouble())
                    val envelope = a * d

                    var sample = 0.0
                    for (freq in step.frequenciesHz) {
                        val base = sin(2.0 * Math.PI * freq * t)
                        val sub = sin(2.0 * Math.PI * (freq * 0.5) * t) * 0.35
                        // Each note also carries an octave-below component at 0.35 and an
                        // octave-above one at 0.30 that fades faster, reaching e^-5 at the end of
                        // the step.
                        val overtone = sin(2.0 * Math.PI * (freq * 2.0) * t) * 0.30 * exp(-5.0 * i.toDouble() / stepSamples.toDouble())
                        sample += (base + sub + overtone) * perFreqGain * envelope
                    }
                    // Adding into the mix lets overlapping steps sum; the first "claude" answered
                    // step still runs to 180 ms when the second starts at 135 ms.
                    mix[outIndex] += sample
                }
            }

            var peak = 0.0
            for (i in 0 until totalActiveSamples) {
                val value = abs(mix[i])
                if (value > peak) peak = value
            }
            // Scales the loudest sample to 0.92; a near-silent mix keeps a gain of 1 so there is
            // no division by a tiny peak.
            val globalNorm = if (peak > 1e-6) 0.92 / peak else 1.0
            val samples = ShortArray(totalSamples)
            for (i in 0 until totalActiveSamples) {
                // The clamp bounds any rounding overshoot before scaling to the 16-bit range.
                val normalized = (mix[i] * globalNorm).coerceIn(-0.98, 0.98)
                samples[i] = (normalized * Short.MAX_VALUE).toInt().toShort()
            }

            // Route to MEDIA by default. Use ALARM usage only when media is silent
            // but the alarm stream is audible.
            var audioUsage = AudioAttributes.USAGE_MEDIA
            var contentType = AudioAttributes.CONTENT_TYPE_MUSIC
            // With no context or no AudioManager, playback stays on media usage.
            if (context != null) {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (audioManager != null) {
                    val mediaVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    val alarmVol = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
                    if (mediaVol <= 0 && alarmVol > 0) {
                        audioUsage = AudioAttributes.USAGE_ALARM
                        contentType = AudioAttributes.CONTENT_TYPE_SONIFICATION
                    }
                }
            }

            val attributesBuilder = AudioAttributes.Builder()
                .setUsage(audioUsage)
                .setContentType(contentType)
            attributesBuilder.setHapticChannelsMuted(false)

            // The minimum buffer is raised to at least 4096 bytes and doubled for the track's
            // buffer.
            val minBuffer = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            ).coerceAtLeast(4096)
            track = AudioTrack.Builder()
                .setAudioAttributes(attributesBuilder.build())
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(minBuffer * 2)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            track.setVolume(1.0f)
            track.play()
            // The blocking write keeps this IO thread busy until every sample, silent tail
            // included, has been handed to the track; the 120 ms sleep follows before stop.
            track.write(samples, 0, samples.size, AudioTrack.WRITE_BLOCKING)
            Thread.sleep(120L)
            track.stop()
        } catch (t: Throwable) {
            Log.w("AimonSoundPlayer", "Unable to play synthesized notification chime: ${t.message}")
        } finally {
            try {
                // Release runs on both success and failure, and its own errors are swallowed so
                // the finally block cannot throw.
                track?.release()
            } catch (_: Throwable) {
            }
        }
    }
}
