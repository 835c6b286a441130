package myra.desktop

import java.net.URI
import myra.state.Screen
import myra.state.Session

/**
 * Navigation-only deep-link router for `myra://open/<slug>?...` (desktop). Accepts only
 * `scheme == "myra"`, `host == "open"` and an allowlisted page slug.
 */
object DeepLinkRouter {
    /**
     * Matched against the lowercased, slash-trimmed path, so "/Study-Plan/" finds "study-plan";
     * any other slug rejects the link.
     */
    private val allowlistedScreens: Map<String, Screen> = mapOf(
        "home" to Screen.Home,
        "goals" to Screen.Goals,
        "profile" to Screen.Profile,
        "map" to Screen.Map,
        "study-plan" to Screen.StudyPlan,
        "availability" to Screen.Availability,
        "schedule" to Screen.Schedule,
        "notifications" to Screen.Notifications,
        "package" to Screen.Package,
        "settings" to Screen.Settings,
        "privacy" to Screen.Privacy,
        "help" to Screen.Help,
        "issue" to Screen.Issue,
    )

    /** Returns the first myra:// argument, trimmed, if present. */
    fun extractFromArgs(args: Array<String>): String? =
        args.firstOrNull { it.trim().startsWith("myra://", ignoreCase = true) }?.trim()

    fun parse(rawUri: String): ParsedDeepLink? {
        // A malformed string makes URI throw; runCatching turns that into a null result.
        val uri = runCatching { URI(rawUri.trim()) }.getOrNull() ?: return null
        // Scheme or host can be null for relative or opaque URIs; Kotlin's nullable equals then
        // gives false and the link is rejected.
        if (!uri.scheme.equals("myra", ignoreCase = true)) return null
        if (!uri.host.equals("open", ignoreCase = true)) return null
        val slug = (uri.path ?: "").trim('/').lowercase()
        val screen = allowlistedScreens[slug] ?: return null
        val params = parseQuery(uri.rawQuery)
        return ParsedDeepLink(screen = screen, slug = slug, params = params)
    }

    /**
     * Apply a deep link to [session] by navigating to its screen. Returns true when applied.
     * Links are ignored while a pre-auth / credential screen is showing.
     */
    fun applyTo(session: Session, rawUri: String): Boolean {
        val link = parse(rawUri) ?: return false
        // A link that arrives on invite, sign-in, forgot or reset is dropped with false, not kept
        // for later.
        val preAuth = setOf(Screen.Invite, Screen.SignIn, Screen.Forgot, Screen.Reset)
        if (session.data.screen in preAuth) return false
        session.navigate(link.screen)
        return true
    }

    private fun parseQuery(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrBlank()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (pair in rawQuery.split('&')) {
            val idx = pair.indexOf('=')
            // Skips pairs with no '=' (idx -1) or an empty key (idx 0); splitting at the first '='
            // turns "a=b=c" into a -> "b=c".
            if (idx <= 0) continue
            val key = pair.substring(0, idx).trim()
            val value = pair.substring(idx + 1).trim()
            // Values stay percent-encoded because rawQuery is used; a repeated key keeps its last
            // value.
            if (key.matches(Regex("^[a-zA-Z0-9_.-]{1,32}$")) && value.length <= 128) {
                out[key] = value
            }
        }
        return out
    }
}
