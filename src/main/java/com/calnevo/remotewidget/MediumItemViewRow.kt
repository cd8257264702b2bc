/*
 * Draws one metric tile inside a widget row: a left column with the item's title and its score
 * text, a flexible gap, then a right column with a 60 dp icon area. The constructor values pick
 * the styles, and the item type decides the title, score format, image and description. A
 * connection state of false swaps the score for "--" and the background image for a Bluetooth-off
 * drawable. Battery tiles get a smaller image with no overlay icon and a shorter top gap.
 */
package com.calnevo.remotewidget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.Text
import com.calnevo.remotewidget.BaseAppWidget.HomeStyle
import com.calnevo.ringconn.R

class MediumItemViewRow(
    private val widgetItemType: HomeAppWidget.WidgetItemType,
    private val isLarge: Boolean,
    private val isConnected: Boolean?,
    private val scoreNum: Int,
    private val isSmallHeight: Boolean,
    private val isCharge:Boolean?
) {
    /**
     * Runs as a RowScope extension, so it can only be called inside a Glance Row, and the weighted
     * Spacer below relies on that Row.
     */
    @Composable
    operator fun RowScope.invoke() {
        Column(
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.Horizontal.Start
        ) {
            Text(
                text = widgetItemType.title(LocalContext.current),
                modifier = GlanceModifier.padding(bottom = 5.dp),
                style = when (isLarge) {
                    true -> HomeStyle.bigSubtitle
                    false -> HomeStyle.mediumSubtitle
                }
            )

            // Only an explicit false counts as disconnected, so a null isConnected still shows the
            // formatted score.
            val scoreContent = if (isConnected == false) "--" else widgetItemType.score(scoreNum)
            // isSmallHeight is checked first and overrides the battery case. Otherwise only
            // Battery at exactly 100 drops to bigContent at 22 sp, and every other value keeps
            // bigContent's own size.
            Text(
                text = scoreContent, style = if (isSmallHeight) HomeStyle.bigSmallContent else if (
                    (widgetItemType == HomeAppWidget.WidgetItemType.Battery && scoreNum == 100)
                ) HomeStyle.bigContent.copy(fontSize = 22.sp) else HomeStyle.bigContent
            )
        }
        // The weighted Spacer takes all the leftover row width, which pushes the icon column to
        // the trailing edge.
        Spacer(modifier = GlanceModifier.defaultWeight())
        Column(
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Non-battery tiles get a 4 dp top offset above the icon box, and Battery gets none.
            Spacer(modifier = GlanceModifier.size(if (widgetItemType == HomeAppWidget.WidgetItemType.Battery) 0.dp else 4.dp))
            Box(
                modifier = GlanceModifier.size(60.dp), contentAlignment = Alignment.Center
            ) {
                // This is the background layer of the Box. When isCharge is null it is passed as
                // false to processImgName, along with the score, to pick the drawable.
                Image(
                    provider = ImageProvider(
                        if (isConnected == false) R.drawable.icon_bluetooth_off else widgetItemType.processImgName(
                            scoreNum,
                            isCharge ?: false
                        )
                    ),
                    contentDescription = widgetItemType.contentDescription(
                        LocalContext.current,
                        scoreNum
                    ),
                    modifier = GlanceModifier.size(if (widgetItemType == HomeAppWidget.WidgetItemType.Battery) 46.dp else 60.dp), // 调整背景图大小以适应容器
                    contentScale = ContentScale.Fit
                )
                // The overlay icon is stacked at the Box centre over the background image, and it
                // is drawn only for non-battery items.
                if (widgetItemType!=HomeAppWidget.WidgetItemType.Battery)
                Image(
                    provider = ImageProvider(widgetItemType.itemIconName()),
                    contentDescription = widgetItemType.contentDescription(
                        LocalContext.current, scoreNum
                    ),
                )
            }
        }
    }
}
