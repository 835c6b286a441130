/*
 * Holds one raw link string until it is read; @Volatile makes a write from another thread visible
 * to the reader.
 */
package myra.desktop

/** Pending deep link handed off to Compose (desktop). */
internal object PendingDeepLink {
    @Volatile
    var uri: String? = null
}
