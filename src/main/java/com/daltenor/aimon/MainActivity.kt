/*
 * The single activity that hosts the Compose UI. It keeps the current intent and the unlocked flag
 * in Compose state, so changing either recomposes the content. onCreate reads the lock preference,
 * asks for the notification permission on Android 13 and later, sets the content and, when locked,
 * starts the biometric prompt at once. onNewIntent swaps in the new intent for AimonNavigation,
 * and onResume and onPause keep a foreground flag in AimonAppPreferences.
 */
package com.daltenor.aimon

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager.Authenticators
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
import dagger.hilt.android.AndroidEntryPoint
import dev.fenvomex.antimatter.core.ui.R

/**
 * The app's only activity. Notifications and links reopen it (singleTop), and onNewIntent hands
 * each new intent to the composition. With the biometric lock on, nothing shows until the user
 * authenticates.
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    /**
     * Both properties delegate to mutableStateOf, so a write here recomposes the setContent block.
     */
    private var currentIntent by mutableStateOf<Intent?>(null)
    private var unlocked by mutableStateOf(false)

    /**
     * The launcher is registered as a property initializer, before the activity starts, which
     * registerForActivityResult requires. The result is ignored.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentIntent = intent
        // Preferences are initialised before the lock flag is read on the next line.
        AimonAppPreferences.init(this)
        // unlocked is a plain instance property, so each new activity instance, including one
        // recreated after a configuration change, starts locked again whenever the lock preference
        // is on.
        unlocked = !AimonAppPreferences.biometricLockEnabled.value
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so earlier
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(), typography = monoTypography()) {
                if (unlocked) AimonNavigation(currentIntent) else LockedScreen(onUnlock = ::unlock)
            }
        }
        // The prompt opens automatically over the locked screen. If it is dismissed, the Unlock
        // button on that screen starts it again.
        if (!unlocked) unlock()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the latest intent. The state write then hands it to the
        // composition.
        setIntent(intent)
        currentIntent = intent
    }

    override fun onResume() {
        super.onResume()
        AimonAppPreferences.isAppInForeground = true
    }

    override fun onPause() {
        // The foreground flag is cleared before super.onPause, mirroring onResume, which sets it
        // after super.onResume.
        AimonAppPreferences.isAppInForeground = false
        super.onPause()
    }

    private fun unlock() {
        // A failure or cancel leaves unlocked false, so LockedScreen stays visible.
        showBiometricPrompt { success -> if (success) unlocked = true }
    }

    /** Asks the platform's biometric prompt (or the device credential); true only on success. */
    fun showBiometricPrompt(onResult: (Boolean) -> Unit) {
        // Device credential is allowed alongside strong biometrics, so no negative button is set,
        // because the builder rejects one together with DEVICE_CREDENTIAL.
        val prompt = BiometricPrompt.Builder(this)
            .setTitle("Confirm it's you")
            .setSubtitle("Aimon")
            .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG or Authenticators.DEVICE_CREDENTIAL)
            .build()
        // mainExecutor delivers the callbacks on the main thread, where writing Compose state is
        // expected. onAuthenticationFailed, a single rejected attempt, is not overridden, so a
        // result arrives only on success or on a final error such as a cancel.
        prompt.authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onResult(true)
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onResult(false)
        })
    }
}

/**
 * Shown while unlocked is false. The button reruns the same prompt through unlock.
 */
@Composable
private fun LockedScreen(onUnlock: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0D0D12)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Aimon is locked", color = Color.White, style = MaterialTheme.typography.titleMedium)
        Button(onClick = onUnlock) { Text("Unlock") }
    }
}

/**
 * Regular and bold weights come from the font resources of the imported R class.
 */
private val JetBrainsMono = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal),
    Font(R.font.jetbrains_mono_bold, FontWeight.Bold),
)

/** Material3's type scale, set in JetBrains Mono. */
private fun monoTypography(): Typography {
    // mono() copies a style and changes only its font family, so size, weight and line height stay
    // as in the default scale. Each of the fifteen roles listed below is replaced this way.
    val base = Typography()
    fun TextStyle.mono() = copy(fontFamily = JetBrainsMono)
    return base.copy(
        displayLarge = base.displayLarge.mono(), displayMedium = base.displayMedium.mono(), displaySmall = base.displaySmall.mono(),
        headlineLarge = base.headlineLarge.mono(), headlineMedium = base.headlineMedium.mono(), headlineSmall = base.headlineSmall.mono(),
        titleLarge = base.titleLarge.mono(), titleMedium = base.titleMedium.mono(), titleSmall = base.titleSmall.mono(),
        bodyLarge = base.bodyLarge.mono(), bodyMedium = base.bodyMedium.mono(), bodySmall = base.bodySmall.mono(),
        labelLarge = base.labelLarge.mono(), labelMedium = base.labelMedium.mono(), labelSmall = base.labelSmall.mono(),
    )
}
