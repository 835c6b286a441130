/*
 * The app's Compose resources, written out by hand since the build has no resource generator.
 */
package myra.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

object Res {
    object drawable
}

@OptIn(InternalResourceApi::class)
val Res.drawable.brand_symbol: DrawableResource by lazy {
    DrawableResource(
        "drawable:brand_symbol",
        setOf(ResourceItem(emptySet(), "myra/resources/drawable/brand_symbol.png", -1, -1)),
    )
}
