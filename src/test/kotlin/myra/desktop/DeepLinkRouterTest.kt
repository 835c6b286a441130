/*
 * Checks how DeepLinkRouter turns text into a target screen and query parameters, picks a link out
 * of command-line arguments, and applies a link to a Session. The tests only compare results, so
 * each call stands alone except in the last test, which runs applyTo against one Session whose
 * screen carries over between calls.
 */
package myra.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import myra.state.Screen
import myra.state.Session

class DeepLinkRouterTest {
    @Test
    fun onlyMyraOpenWithAKnownSlugIsAccepted() {
        // Scheme, host and slug are matched regardless of case, surrounding blanks are trimmed,
        // and a trailing slash is allowed.
        assertEquals(Screen.StudyPlan, DeepLinkRouter.parse(" MYRA://Open/Study-Plan/ ")?.screen)
        // Empty path segments from doubled slashes are skipped rather than rejected.
        assertEquals(Screen.Settings, DeepLinkRouter.parse("myra://open//settings//")?.screen)
        assertNull(DeepLinkRouter.parse("https://open/settings"))
        assertNull(DeepLinkRouter.parse("myra://show/settings"))
        // An underscore does not match the hyphenated slug, so slugs are compared exactly apart
        // from case.
        assertNull(DeepLinkRouter.parse("myra://open/study_plan"))
        assertNull(DeepLinkRouter.parse("myra:settings"))
        assertNull(DeepLinkRouter.parse("myra://open/a b"))
    }

    @Test
    fun queryKeepsValidPairsAndTheLastOfARepeatedKey() {
        val long = "v".repeat(129)
        // Expected trace: the first topic is overwritten by the later one, q stays
        // percent-encoded, x splits only at its first '=', and an empty key, a pair without '=', a
        // key with '!' and a 129-character value are all dropped.
        val link = DeepLinkRouter.parse("myra://open/help?topic=first&q=a%20b&x=1=2&=no&bare&bad!key=1&k=$long&topic=last")
        assertEquals(mapOf("topic" to "last", "q" to "a%20b", "x" to "1=2"), link?.params)
    }

    @Test
    fun extractTakesTheFirstMyraArgument() {
        // The surrounding blanks are trimmed from the first myra argument, and the second one is
        // ignored.
        assertEquals("myra://open/map", DeepLinkRouter.extractFromArgs(arrayOf("--x", " myra://open/map ", "myra://open/help")))
        assertNull(DeepLinkRouter.extractFromArgs(arrayOf("https://open/map")))
    }

    @Test
    fun aLinkNavigatesExceptOnAPreSignInScreen() {
        val session = Session()
        // An unknown slug returns false and leaves the fresh session on Home.
        assertFalse(DeepLinkRouter.applyTo(session, "myra://open/nowhere"))
        assertEquals(Screen.Home, session.data.screen)
        assertTrue(DeepLinkRouter.applyTo(session, "myra://open/goals"))
        assertEquals(Screen.Goals, session.data.screen)
        // Once the session is on SignIn, even a valid link is refused and the screen stays put.
        session.navigate(Screen.SignIn)
        assertFalse(DeepLinkRouter.applyTo(session, "myra://open/goals"))
        assertEquals(Screen.SignIn, session.data.screen)
    }
}
