/*
 * Draws one tile that knows about connection state. An icon and a score line are centred in a
 * full-size box, and a title follows it. When isConnected is false, the score line shows a
 * placeholder, but the icon's content description is still built from scoreNum.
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
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.wrapContentSize
import androidx.glance.text.Text

class SmallElectricItemViewContent(
    private val widgetItemType: HomeAppWidget.WidgetItemType,
    private val scoreNum: Int,
    private val isConnected: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(
            contentAlignment = Alignment.TopCenter,
            modifier = GlanceModifier.fillMaxSize()
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalAlignment = Alignment.CenterVertically,
                modifier = GlanceModifier.wrapContentSize()
            ) {
                Image(
                    provider = ImageProvider(widgetItemType.itemIconName()),
                    contentDescription = widgetItemType.contentDescription(
                        LocalContext.current,
                        scoreNum
                    )
                )
                // The connection flag overrides the number: scoreNum 80 with isConnected false
                // still shows "--".
                Text(
                    text = if (isConnected) widgetItemType.score(scoreNum) else "--",
                    style = BaseAppWidget.HomeStyle.normalContent
                )
            }
        }
        // The title is a sibling of the Box rather than part of the Column, so its placement
        // depends on the container this is invoked in. It gets 5 dp of bottom padding.
        Text(
            text = widgetItemType.title(LocalContext.current),
            style = BaseAppWidget.HomeStyle.smallTitle,
            modifier = GlanceModifier.padding(0.dp, 0.dp, 0.dp, 5.dp)
        )
    }
}
