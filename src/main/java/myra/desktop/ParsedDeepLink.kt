/*
 * A validated deep link: its target screen, matched slug and filtered query parameters.
 */
package myra.desktop

import myra.state.Screen

data class ParsedDeepLink(
    val screen: Screen,
    val slug: String,
    val params: Map<String, String> = emptyMap(),
)
