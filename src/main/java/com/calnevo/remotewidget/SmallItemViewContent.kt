/*
 * Draws one score tile. An image chosen by processImgName from the score sits in a centred
 * full-size box with the score text stacked over it, and a padded title follows.
 */
package com.calnevo.remotewidget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.Text

class SmallItemViewContent(
    private val widgetItemType: HomeAppWidget.WidgetItemType, private val scoreNum: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(
            contentAlignment = Alignment.Center,
            modifier = GlanceModifier.fillMaxSize()
        ) {
            // The image varies with scoreNum, so the same item type can show different artwork for
            // different scores.
            Image(
                provider = ImageProvider(
                    widgetItemType.processImgName(scoreNum),
                ),
                contentDescription = null
            )
            // There is no connection check here, unlike the electric tile, so the score text is
            // always shown.
            Text(
                text = widgetItemType.score(scoreNum),
                style = BaseAppWidget.HomeStyle.normalContent
            )
        }
        // The title is a sibling of the Box, so its position depends on the caller's container.
        Text(
            text = widgetItemType.title(LocalContext.current),
            modifier = GlanceModifier.padding(0.dp, 0.dp, 0.dp, 5.dp),
            style = BaseAppWidget.HomeStyle.smallTitle
        )
    }
}
