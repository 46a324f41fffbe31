/*
 * Wraps the server configuration panel in a full-width card with 20dp rounded corners, the same
 * dark container as the connection card and a red-to-amber gradient border. It forwards all eleven
 * constructor values unchanged to ServerConfigCardContent. These fields match the parameters that
 * fetchServerConfig and pruneServerTelemetry take, including the coroutine scope, Gson instance,
 * HTTP client and the MutableState holders those functions write. The card holds no state of its
 * own, so whatever writes those holders changes what the content shows on its next recomposition.
 */
package com.daltenor.aimon

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope

import okhttp3.OkHttpClient

/**
 * Unlike ConnectionCardItem's savedUrl, baseUrl is non-null here, so this card can only be built
 * once a server URL is known.
 */
class ServerConfigCardItem(
    private val baseUrl: String,
    private val coroutineScope: CoroutineScope,
    private val gson: Gson,
    private val httpClient: OkHttpClient,
    private val dbSizeBytes: MutableState<Long>,
    private val serverCfgLoaded: MutableState<Boolean>,
    private val staleLocksCount: MutableState<Int>,
    private val serverStatusMsg: MutableState<String?>,
    private val allowCliNewSessionSpawn: MutableState<Boolean>,
    private val serverCfgBusy: MutableState<Boolean>,
    private val strictPresenceFdCheck: MutableState<Boolean>,
) {
    /**
     * Calling the object renders the card; itemScope is not read, and the width comes from
     * fillMaxWidth on the card itself.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF12141A)),
            border = BorderStroke(
                1.dp,
                Brush.horizontalGradient(listOf(Color(0xFFEF4444), Color(0xFFF59E0B)))
            )
        ) {
            // Holders are passed, not their values, so the content reads and can write the same
            // state the fetch and prune functions update, such as the serverCfgBusy flag.
            ServerConfigCardContent(
                baseUrl = baseUrl,
                coroutineScope = coroutineScope,
                gson = gson,
                httpClient = httpClient,
                dbSizeBytes = dbSizeBytes,
                serverCfgLoaded = serverCfgLoaded,
                staleLocksCount = staleLocksCount,
                serverStatusMsg = serverStatusMsg,
                allowCliNewSessionSpawn = allowCliNewSessionSpawn,
                serverCfgBusy = serverCfgBusy,
                strictPresenceFdCheck = strictPresenceFdCheck,
            )
        }
    }
}
