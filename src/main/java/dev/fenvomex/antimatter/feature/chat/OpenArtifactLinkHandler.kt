package dev.fenvomex.antimatter.feature.chat

internal class OpenArtifactLinkHandler(
    private val onRequestArtifactContent: (String) -> Unit
) : (String) -> Unit {

    override fun invoke(path: String) {
        if (path.startsWith("file://") && path.endsWith(".md")) {
            onRequestArtifactContent(path.removePrefix("file://"))
        }
    }
}
