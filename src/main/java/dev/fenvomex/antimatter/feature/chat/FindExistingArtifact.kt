/*
 * Reads one cached artifact by conversation id and path; any exception from the DAO yields null.
 */
package dev.fenvomex.antimatter.feature.chat

import dev.fenvomex.antimatter.core.data.ArtifactEntity

internal suspend fun ChatViewModel.findExistingArtifact(
    cid: String,
    path: String,
): ArtifactEntity? = runCatching {
    appDao.getArtifact(cid, path)
}.getOrNull()
