/*
 * Owners supplier returning an empty list, installed for the screen reader when window content
 * disposes.
 */
package myra.desktop

import androidx.compose.ui.semantics.SemanticsOwner

/**
 * Screen reader owners supplier that yields nothing, used once the window's content is disposed.
 */
internal object EmptySemanticsOwners : () -> Collection<SemanticsOwner> {
    override fun invoke(): Collection<SemanticsOwner> = emptyList()
}
