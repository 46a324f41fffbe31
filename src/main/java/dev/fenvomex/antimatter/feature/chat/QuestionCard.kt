/*
 * Renders one question step as an amber-bordered card. Answers are collected in a map held per
 * step index, from question id to answer text, until Submit turns them into payloads for onSubmit.
 * Once the step is marked answered, the card keeps the texts but drops every input and the button.
 */
package dev.fenvomex.antimatter.feature.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.fenvomex.antimatter.core.network.QuestionResponsePayload
import dev.fenvomex.antimatter.core.network.TrajectoryStep

/**
 * An ASK_QUESTION / ELICITATION step: each question with its options to pick (or a field to type
 * in when it has none), and Submit once every question has an answer. An answered step shows the
 * questions without inputs.
 */
@Composable
internal fun QuestionCard(step: TrajectoryStep, onSubmit: (List<QuestionResponsePayload>) -> Unit) {
    // The map is keyed on stepIndex, so a different step shown here starts with no answers. It is
    // not saved across configuration changes.
    val answers = remember(step.stepIndex) { mutableStateMapOf<String, String>() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .border(1.dp, Color(0xFFD97706).copy(alpha = 0.7f), RoundedCornerShape(12.dp))
            .background(Color(0xFF1C1712), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            if (step.isQuestionAnswered) "❓ Question · answered" else "❓ The agent asks",
            color = Color(0xFFFCD34D),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
        if (step.displayText.isNotBlank()) {
            Text(step.displayText, color = Color(0xFFE5E7EB), style = MaterialTheme.typography.bodyMedium)
        }
        step.questions.forEach { q ->
            Text(q.question, color = Color(0xFFE5E7EB), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
            if (!step.isQuestionAnswered) {
                if (q.options.isEmpty()) {
                    // A question with no options gets a single-line field, and the typed text is
                    // its answer.
                    OutlinedTextField(
                        value = answers[q.id].orEmpty(),
                        onValueChange = { answers[q.id] = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = MaterialTheme.typography.bodySmall,
                        singleLine = true
                    )
                } else {
                    // Tapping an option replaces any earlier pick, so each question holds one
                    // answer. Picks are compared by text, so two identical option strings would
                    // highlight together.
                    q.options.forEach { option ->
                        val picked = answers[q.id] == option
                        OutlinedButton(
                            onClick = { answers[q.id] = option },
                            modifier = Modifier.fillMaxWidth(),
                            border = BorderStroke(1.dp, if (picked) Color(0xFFFBBF24) else Color(0xFF3F3A33))
                        ) {
                            Text(option, color = if (picked) Color(0xFFFCD34D) else Color(0xFFD1D5DB))
                        }
                    }
                }
            }
        }
        if (!step.isQuestionAnswered) {
            // Submit sends one payload per question, in question order. It stays disabled while
            // any answer is blank or whitespace-only. With no questions at all, all() is true, so
            // Submit is enabled and sends an empty list.
            TextButton(
                onClick = { onSubmit(step.questions.map { QuestionResponsePayload(it.id, answers[it.id].orEmpty()) }) },
                enabled = step.questions.all { !answers[it.id].isNullOrBlank() }
            ) {
                Text("Submit", color = Color(0xFF59E5A1), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
