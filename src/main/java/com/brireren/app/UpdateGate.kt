/*
 * Shows a full-screen, touch-blocking update prompt: a dimmed backdrop with a white card holding a
 * banner image, a gradient title between two drawn sparkles, an explanation, a numbered row of
 * steps and two buttons. The copy button puts downloadUrl on the clipboard and shows a short toast
 * that clears itself after two seconds, while the download button hands the same URL to
 * openExternal. Steps takes its labels from UpdateCopy.STEPS and separates them with drawn
 * chevrons, and GateButton gives its own fade-on-press feedback instead of a ripple. The only
 * state is the toast text and a counter that restarts the toast timer.
 */
package com.brireren.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.dialog
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Shared by the title text and the download button background, so both show the same left-to-right
 * blue blend.
 */
private val BrandGradient = Brush.horizontalGradient(
    0f to Color(0xFF0B5BFF),
    0.45f to Color(0xFF1677FF),
    1f to Color(0xFF00B8FF),
)

/**
 * Used for the copy button label and the step labels.
 */
private val TextDark = Color(0xFF1F2329)

/** Blocking dialog asking the user to install the new app version. */
@Composable
fun UpdateGate(downloadUrl: String) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Holds the toast message; null hides it.
    var toast by remember { mutableStateOf<String?>(null) }
    // Incremented on every copy so that LaunchedEffect restarts even when the toast text is
    // unchanged.
    var toastToken by remember { mutableIntStateOf(0) }

    // Keyed on toastToken, so a second copy within two seconds cancels the running delay and
    // starts a fresh one. The toast then stays visible for two seconds after the latest tap.
    LaunchedEffect(toastToken) {
        // Skips the first composition, where the token is still 0 and no toast has been shown.
        if (toastToken == 0) return@LaunchedEffect
        delay(2000)
        toast = null
    }

    // Keeps 20dp of margin on each side of narrow screens. For example, a 360dp screen gives
    // min(300, 320) = 300dp, and a 320dp screen gives 280dp.
    val bannerWidth = minOf(300.dp, LocalConfiguration.current.screenWidthDp.dp - 40.dp)

    // Full-screen dim with a centered card. Swallows touches.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(0.5f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {}
            .semantics { dialog() },
        contentAlignment = Alignment.Center,
    ) {
        // Clip comes before background so the white fill takes the rounded corners. The banner is
        // also clipped to the top corners.
        Column(
            modifier = Modifier
                .width(bannerWidth)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Banner spans the full card width.
            Image(
                painter = painterResource(R.drawable.update_banner),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2.142857f),
                contentScale = ContentScale.FillWidth,
            )

            // The title row is centred by the column and is sized by its content, not stretched to
            // the card width.
            Row(
                modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Sparkle()
                Text(
                    "新版 App 已上线",
                    style = TextStyle(
                        brush = BrandGradient,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                    ),
                )
                Sparkle()
            }

            // Centred text with padding matching the title row, so both line up inside the 20dp
            // card margins.
            Text(
                text = "为提供更稳定流畅的服务，当前版本需重新安装，请依以下步骤完成更新：",
                modifier = Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp),
                color = Color(0xFF4E5969),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp,
            )

            // Steps receives its outer padding here and adds its own background and inner padding
            // after it. The tinted panel therefore sits inside the 20dp margins.
            Steps(Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp))

            // Both buttons take weight 1f, so they split the width left after the 12dp gap
            // equally.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Modifier order matters here: the clip comes before the background, so the grey
                // fill follows the 8dp corners.
                GateButton(
                    text = "复制下载链接",
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFF2F3F5)),
                    color = TextDark,
                    bold = false,
                    onClick = {
                        clipboard.setText(AnnotatedString(downloadUrl))
                        toast = "已复制，请粘贴到浏览器打开"
                        toastToken++
                    },
                )
                // The shadow is drawn before the clip so it is not cut off, and it uses the same
                // 8dp shape so it follows the corners.
                GateButton(
                    text = "立即下载",
                    modifier = Modifier
                        .weight(1f)
                        .shadow(6.dp, RoundedCornerShape(8.dp), ambientColor = Color(0x4D1677FF), spotColor = Color(0x4D1677FF))
                        .clip(RoundedCornerShape(8.dp))
                        .background(BrandGradient),
                    color = Color.White,
                    bold = true,
                    onClick = { openExternal(context, downloadUrl) },
                )
            }
        }

        // Aligned to the top of the full-screen box with a fixed 170dp offset, not to the card, so
        // it floats over the card's upper area.
        AnimatedVisibility(
            visible = toast != null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 170.dp),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // During fadeOut, toast is already null. The fallback keeps the same message visible
            // while it fades, instead of an empty bubble.
            Text(
                text = toast ?: "已复制，请粘贴到浏览器打开",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.Black.copy(0.75f))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Color.White,
                fontSize = 14.sp,
            )
        }
    }
}

/** A gate button. We own the press feedback rather than using an ink ripple. */
@Composable
private fun GateButton(
    text: String,
    modifier: Modifier,
    color: Color,
    bold: Boolean,
    onClick: () -> Unit,
) {
    // This source is also used for clickable, so the pressed state below reflects real presses on
    // this button.
    val interactionSource = remember { MutableInteractionSource() }
    // While pressed, the whole button, background included, drops to 80% opacity because alpha
    // follows the caller's clip and background.
    val pressed by interactionSource.collectIsPressedAsState()
    Box(
        modifier = modifier
            .height(40.dp)
            .alpha(if (pressed) 0.8f else 1f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // When bold is true the label uses Medium weight, otherwise Normal.
        Text(
            text = text,
            color = color,
            fontSize = 15.sp,
            fontWeight = if (bold) FontWeight.Medium else FontWeight.Normal,
        )
    }
}

/**
 * Draws one equal-width column per label, each with a numbered blue circle above its text.
 */
@Composable
private fun Steps(modifier: Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF2F7FF))
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The numbers are 1-based, so index 0 shows "1". A chevron is placed before every step
        // except the first, so n steps get n - 1 chevrons. An empty list leaves an empty tinted
        // panel.
        UpdateCopy.STEPS.forEachIndexed { index, label ->
            if (index > 0) {
                // The 5dp top padding puts the 12dp chevron's centre at 11dp, level with the
                // centre of the 22dp circle.
                Chevron(Modifier.padding(top = 5.dp))
            }
            // Weight 1f gives every step the same width, whatever its label length.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF1677FF)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("${index + 1}", color = Color.White, fontSize = 12.sp)
                }
                Text(
                    label,
                    color = TextDark,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Draws a four-pointed star on a 14-unit grid scaled to the canvas. Every curve uses the centre
 * (7,7) as its control point, so the sides bow inward between the tips at top, right, bottom and
 * left.
 */
@Composable
private fun Sparkle() {
    Canvas(Modifier.size(14.dp)) {
        // Converts grid units to pixels. At 14dp, one unit is one dp in pixels, so the drawing
        // scales with the canvas size.
        val s = size.width / 14f
        val path = Path().apply {
            moveTo(7 * s, 1 * s)
            quadraticTo(7 * s, 7 * s, 13 * s, 7 * s)
            quadraticTo(7 * s, 7 * s, 7 * s, 13 * s)
            quadraticTo(7 * s, 7 * s, 1 * s, 7 * s)
            quadraticTo(7 * s, 7 * s, 7 * s, 1 * s)
            close()
        }
        drawPath(path, Color(0xFF69B1FF))
    }
}

/**
 * Draws a right-pointing open chevron on a 12-unit grid, stroked rather than filled.
 */
@Composable
private fun Chevron(modifier: Modifier) {
    Canvas(modifier.size(12.dp)) {
        // Scale factor from grid units to pixels, so the stroke width of 1.8 units also scales
        // with the size.
        val s = size.width / 12f
        // The path is left open, so only its two line segments are stroked, with round caps and
        // joins.
        val path = Path().apply {
            moveTo(4 * s, 2 * s)
            lineTo(8 * s, 6 * s)
            lineTo(4 * s, 10 * s)
        }
        drawPath(
            path,
            Color(0xFF94BFFF),
            style = Stroke(width = 1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}
