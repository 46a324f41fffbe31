/*
 * Draws agent text as a column of Text blocks: the string is cut at code fences, fenced parts
 * become monospace boxes, and each prose part is turned line by line into an AnnotatedString. A
 * line's start decides heading or bullet styling, then one regex scans the rest left to right for
 * inline spans. Results are remembered per text and per chunk, so recomposition reuses them.
 */
package dev.fenvomex.antimatter.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Renders the markdown subset agents write: # headings, - / * / 1. list items, ``` fenced code,
 * **bold**, *italic*, `code` and [label](target) links. color is an ARGB Int. A link goes to
 * onLinkClick when one is given, else it opens through the platform's URI handler.
 */
@Composable
fun MarkdownText(
    text: String,
    color: Int,
    modifier: Modifier = Modifier,
    onLinkClick: ((String) -> Unit)? = null,
) {
    val textColor = Color(color)
    // Fenced blocks alternate with prose: even chunks are prose, odd chunks were between ``` fences.
    val chunks = remember(text) { text.split("```") }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // An unclosed fence still counts: in "a```b" the part after the fence has index 1 and is
        // shown as code.
        chunks.forEachIndexed { i, chunk ->
            if (i % 2 == 1) {
                // The first line of a fence is its language name, which is not shown.
                Text(
                    text = chunk.substringAfter('\n', chunk).trimEnd(),
                    color = Color(0xFFD1D5DB),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF0F1016), RoundedCornerShape(8.dp))
                        .padding(8.dp)
                )
            } else if (chunk.isNotBlank()) {
                // Strips only newlines, so the blank lines next to a fence disappear but the first
                // line's leading spaces stay.
                Text(
                    text = remember(chunk, onLinkClick) { markdownToAnnotated(chunk.trim('\n'), onLinkClick) },
                    color = textColor,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * The alternatives are tried in order, each with its own groups: bold, code, link label and
 * target, italic. An italic star must not follow a star or word character, nor be followed by a
 * space, so "a*b" and "2 * 3" stay plain.
 */
private val INLINE = Regex("""\*\*(.+?)\*\*|`([^`]+)`|\[([^\]]+)]\(([^)\s]+)\)|(?<![*\w])\*(?!\s)(.+?)\*""")

private fun markdownToAnnotated(block: String, onLinkClick: ((String) -> Unit)?): AnnotatedString = buildAnnotatedString {
    block.lines().forEachIndexed { n, raw ->
        if (n > 0) append('\n')
        val heading = Regex("^#{1,6}\\s+").find(raw)
        val bullet = Regex("^\\s*[-*+]\\s+").find(raw)
        // A heading wins over a bullet, and only the marker with its spaces is removed: "## Plan"
        // becomes bold "Plan", and "- x" becomes "  • x".
        when {
            heading != null -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                appendInline(raw.substring(heading.range.last + 1), onLinkClick)
            }
            bullet != null -> {
                append("  • ")
                appendInline(raw.substring(bullet.range.last + 1), onLinkClick)
            }
            else -> appendInline(raw, onLinkClick)
        }
    }
}

private fun AnnotatedString.Builder.appendInline(line: String, onLinkClick: ((String) -> Unit)?) {
    var at = 0
    for (m in INLINE.findAll(line)) {
        append(line.substring(at, m.range.first))
        // The groups of alternatives that did not match come back empty, so the first non-empty
        // one checked below decides the kind of span.
        val (bold, code, label, target, italic) = m.destructured
        when {
            bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
            code.isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = Color(0xFF1F2130))) { append(code) }
            label.isNotEmpty() -> {
                val styles = TextLinkStyles(SpanStyle(color = Color(0xFF38BDF8), textDecoration = TextDecoration.Underline))
                // A given handler receives the raw target, such as a file path; without one,
                // LinkAnnotation.Url passes the target to the platform URI handler on tap.
                val link = if (onLinkClick != null) {
                    LinkAnnotation.Clickable(target, styles) { onLinkClick(target) }
                } else {
                    LinkAnnotation.Url(target, styles)
                }
                withLink(link) { append(label) }
            }
            else -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(italic) }
        }
        // Copying resumes right after the match, so for "a **b** c" the next plain text starts at
        // the space before c.
        at = m.range.last + 1
    }
    append(line.substring(at))
}
