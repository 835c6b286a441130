/*
 * Reads out what the window shows: it keeps the supplier of the window's semantics owners and
 * gives the text of their semantics nodes.
 */
package myra.ai

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

object ScreenReader {
    @Volatile
    internal var owners: () -> Collection<SemanticsOwner> = { emptyList() }
        private set

    fun setOwners(supplier: () -> Collection<SemanticsOwner>) {
        owners = supplier
    }

    /** The shown texts and descriptions, one a line, in layout order; empty once disposed. */
    fun text(): String = owners().flatMap { nodeTexts(it.unmergedRootSemanticsNode) }.joinToString("\n")

    private fun nodeTexts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }) +
            node.children.flatMap { nodeTexts(it) }
}
