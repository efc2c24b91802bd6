/*
 * Draws one picker file card: a full-width, 100 dp cream box with the file's preview centered in
 * it, then the file's display name underneath in small dark-brown text. When `checked` is true, a
 * solid brown 34 dp circle is laid over the center of the preview. The class is itself a
 * composable function of ColumnScope, so an instance can be passed wherever column content is
 * expected.
 */
package com.prinefen.ezledger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.domain.model.ScannedMedia
import com.prinefen.ezledger.ui.theme.Brown
import com.prinefen.ezledger.ui.theme.Cream
import com.prinefen.ezledger.ui.theme.DarkBrown

/** Single card with a cream preview area and compact text below. */
internal class FileCardContent(
    private val file: ScannedMedia,
    private val checked: Boolean,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        // Children go in a new Column that is top-arranged and start-aligned, so the name text
        // sits directly under the preview box and lines up at its left edge.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp)
                    .background(Cream),
                contentAlignment = Alignment.Center,
            ) {
                // Box stacks children in declaration order, so the checked circle declared after
                // the preview draws on top of it.
                PickerPreview(file)
                if (checked) {
                    // An empty Surface yields a plain filled circle with no icon, always 34 dp
                    // whatever the preview size.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(34.dp),
                        shape = CircleShape,
                        color = Brown,
                    ) {}
                }
            }
            // At 9 sp with 11 sp lines, a name longer than two lines is cut with an ellipsis,
            // keeping the text near 22 sp plus 6 dp padding on each side.
            Text(
                text = file.displayName,
                modifier = Modifier.padding(6.dp),
                color = DarkBrown,
                fontSize = 9.sp,
                lineHeight = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }

}
