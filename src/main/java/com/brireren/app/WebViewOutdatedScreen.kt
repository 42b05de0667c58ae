/*
 * Blocks the whole screen when the device's WebView is too old and walks the user toward updating
 * it. WebViewOutdatedScreen holds one saveable flag that switches between two pages: the blocker
 * page, whose button sets the flag, and the guide page, whose back arrow and the system back
 * gesture clear it. Both pages take their illustration, palette and button style from isVnTheme.
 * The guide page is a scrollable column built from small private helpers that share the
 * GuideColors palette and the BodyText style.
 */
package com.brireren.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * WebView 版本过旧时的整页拦截。两段式：
 * 拦截页 → 查看渠道（指导手册页）。
 * 渠道由 [isVnTheme] 决定插画、配色与按钮样式。
 */
@Composable
fun WebViewOutdatedScreen(info: WebViewCheck.Info) {
    // 拦截页 ⇄ 手册页的切换状态，可跨配置变更保留
    val guide = rememberSaveable { mutableStateOf(false) }
    // While the guide is shown, both the system back gesture and the on-screen arrow clear the
    // flag. The BackHandler is only registered in this branch, so this composable does not
    // intercept back on the blocker page.
    if (guide.value) {
        // 手册页上系统返回回到拦截页
        BackHandler { guide.value = false } // → 回拦截页
        WebViewGuidePage(info) { guide.value = false } // → 回拦截页
    } else {
        WebViewOutdatedPage(info) { guide.value = true } // → 查看渠道
    }
}

/**
 * The non-breaking spaces keep the component name on one line when the title wraps. The same
 * constant is passed as the format argument and then searched for in the formatted title, so the
 * lookup only succeeds because both sides use this exact string.
 */
private const val COMPONENT = "Android\u00a0System\u00a0WebView"

/**
 * A 35% black shadow, offset 2px downward with a blur radius of 12, keeps white text readable over
 * the illustrated background.
 */
private val TextShadow = Shadow(Color.Black.copy(alpha = 0.35f), Offset(0f, 2f), 12f)

@Composable
private fun WebViewOutdatedPage(info: WebViewCheck.Info, onViewGuide: () -> Unit) {
    // This accent colours only the component name inside the title.
    val accent = if (isVnTheme) Color(0xFFFFD98A) else Color(0xFF9CC2FF)
    val title = stringResource(R.string.webview_outdated_title, COMPONENT)
    // The annotated title is rebuilt only when the localized title string changes.
    val titleAnn = remember(title) {
        buildAnnotatedString {
            // If a translation drops the placeholder, indexOf returns -1 and the title is shown
            // unstyled. Otherwise it is split into three parts. For example, with the name at
            // index 0, the first substring is empty, the name is styled, and the rest begins at
            // COMPONENT.length.
            val i = title.indexOf(COMPONENT)
            if (i < 0) { append(title); return@buildAnnotatedString }
            append(title.substring(0, i))
            withStyle(SpanStyle(color = accent)) { append(COMPONENT) }
            append(title.substring(i + COMPONENT.length))
        }
    }
    // 占满全屏、内容居中；根节点用无涟漪的空 clickable 消费点击，点遮罩不穿透到下层。
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ErrorBase)
            .clickable(interactionSource = null, indication = null, onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        // This is declared before the Column, so the Column draws on top of it.
        ErrorBackground()
        Column(
            Modifier
                .systemBarsPadding()
                .fillMaxWidth()
                .then(
                    if (isVnTheme) {
                        // With the default radius, the gradient spans half of the Column's smaller
                        // side. It fades from the centre to fully transparent at 72% of that
                        // radius, so only the middle of the content is darkened.
                        Modifier.background(
                            Brush.radialGradient(
                                0f to Color(0x8C081450), // 55% 中心罩
                                0.72f to Color(0x00081450), // 透到 0 淡出
                            ),
                        )
                    } else {
                        // A bare Modifier makes then() a no-op.
                        Modifier // 无渐变
                    },
                )
                .padding(horizontal = 12.dp),
            Arrangement.Top,
            Alignment.CenterHorizontally,
        ) {
            // 插画（CN/VN 各一版，按渠道切）
            Image(
                painterResource(if (isVnTheme) R.drawable.error_illust_vn else R.drawable.error_illust_cn),
                null,
                Modifier.size(208.dp, 180.dp),
            )
            // The styled title is drawn white, so only the component span uses the accent colour.
            Text(
                titleAnn,
                Modifier.padding(top = 8.dp),
                style = TextStyle(Color.White, 18.sp, FontWeight.Bold, shadow = TextShadow, letterSpacing = 0.18.sp, lineHeight = 26.sp, textAlign = TextAlign.Center),
            )
            // The first argument is the installed major version and the second is the build-time
            // minimum, in the order the string resource expects.
            Text(
                stringResource(R.string.webview_outdated_meta, info.major, BuildConfig.MIN_WEBVIEW_MAJOR),
                Modifier.padding(top = 8.dp),
                Color.White.copy(alpha = 0.72f),
                fontSize = 13.sp, textAlign = TextAlign.Center,
            )
            // 按钮沿用 CN→PrimaryRetryButton / VN→GoldRetryButton，文案换成"查看渠道"
            Spacer(Modifier.height(20.dp))
            val label = stringResource(R.string.webview_outdated_view_guide)
            // Both theme variants receive the same callback, so either button opens the guide.
            if (isVnTheme) GoldRetryButton(label, onViewGuide) else PrimaryRetryButton(label, onViewGuide)
        }
        // Aligned within the full-screen Box rather than the Column, it is not shifted by the
        // Column's system-bar padding.
        DeviceCodeLabel(Modifier.align(Alignment.BottomCenter)) // 须在背景/内容之后绘制才叠在前面
    }
}

// ── 手册页：自绘顶栏（‹返回 + 标题）+ 可滚动内容，CN/VN 各用一套配色。

private val GuideText = Color(0xFFE9ECFF)

// 手册文字在强调色底上的颜色（角标、步骤序号）
private val OnAccent = Color(0xFF14163A)

// 手册页配色：CN/VN 只换这一处
private class GuideColors(
    val top: Color,
    val bottom: Color,
    val accent: Color,
    val card: Color,
)
/**
 * CN card fill is white at 7%, slightly dimmer than the VN card.
 */
private val GuideCn = GuideColors(Color(0xFF1B1450), Color(0xFF120D36), Color(0xFF5F9CF5), Color.White.copy(alpha = 0.07f))
private val GuideVn = GuideColors(Color(0xFF0E2A8A), Color(0xFF0A1A5C), Color(0xFFF4CF86), Color.White.copy(alpha = 0.08f))

@Composable
private fun WebViewGuidePage(info: WebViewCheck.Info, onBack: () -> Unit) {
    // The palette is picked once here and passed down explicitly to every helper that needs accent
    // or card colours.
    val g = if (isVnTheme) GuideVn else GuideCn
    // 自绘顶栏：纵向渐变背景 + systemBarsPadding
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(g.top, g.bottom)))
            .systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This is a fixed 48dp bar. The divider is drawn along its bottom edge at y = size.height,
        // with a width of 1dp converted to pixels.
        Box(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .drawBehind { // 底部分隔线
                    drawLine(
                        color = Color.White.copy(alpha = 0.1f),
                        start = Offset(0f, size.height),
                        end = Offset(size.width, size.height),
                        strokeWidth = 1.dp.toPx(),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // clickable comes before padding, so the padded area is part of the tap target and the
            // small glyph is easier to hit.
            Text(
                text = "‹",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clickable(onClick = onBack)
                    .padding(horizontal = 14.dp, vertical = 4.dp),
                color = g.accent,
                fontSize = 26.sp,
            )
            // This has no alignment modifier, so the Box's Center alignment centres the title
            // across the full bar width.
            Text(
                stringResource(R.string.webview_guide_title),
                color = GuideText,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // Padding is applied after verticalScroll, so the 16dp inset belongs to the scrolling
        // content and moves with it.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The sections appear in a fixed order: the version card, the lead text, the three
            // methods and then the safety note, each 14dp apart.
            VersionCard(info, g)
            BodyText(stringResource(R.string.webview_guide_lead, COMPONENT), 0.88f)
            // Only the store method gets the recommended badge, because Method defaults badge to
            // null.
            Method(stringResource(R.string.webview_guide_store_title), g, badge = stringResource(R.string.webview_guide_recommended)) {
                Steps(stringArrayResource(R.array.webview_guide_store_steps), g)
                BodyText(stringResource(R.string.webview_guide_store_note), 0.65f, 12)
            }
            Method(stringResource(R.string.webview_guide_system_title), g) {
                BodyText(stringResource(R.string.webview_guide_system_lead), 0.85f)
                Steps(stringArrayResource(R.array.webview_guide_system_steps), g)
            }
            // This uses Text directly rather than BodyText. It gives a 20sp line height instead of
            // the 20.8sp BodyText would give at 13sp.
            Method(stringResource(R.string.webview_guide_retry_title), g) {
                Text(
                    stringResource(R.string.webview_guide_retry_lead),
                    color = GuideText.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
            }
            SafetyNote()
        }
    }
}

@Composable
private fun VersionCard(info: WebViewCheck.Info, g: GuideColors) {
    // 版本卡：当前版本 + 要求版本，右上角角标
    val shape = RoundedCornerShape(10.dp)
    // clip comes before background so the fill follows the rounded shape, and the border reuses
    // the same shape so its corners match.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(g.card)
            .border(1.dp, Color.White.copy(alpha = 0.12f), shape)
            .padding(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The current value is the raw version string in red, while the required value is
            // formatted from the major version. Weight 1f on both cells splits the row evenly.
            VersionCell(stringResource(R.string.webview_guide_your_version), info.version, Color(0xFFFF8A7A), Modifier.weight(1f))
            VersionCell(stringResource(R.string.webview_guide_required), stringResource(R.string.webview_guide_required_value, BuildConfig.MIN_WEBVIEW_MAJOR), GuideText, Modifier.weight(1f))
        }
        Text(
            stringResource(R.string.webview_guide_badge),
            Modifier.align(Alignment.TopEnd).clip(RoundedCornerShape(50)).background(Color(0xFFFF5A4F)).padding(horizontal = 6.dp),
            color = Color.White,
            fontSize = 10.sp,
            lineHeight = 16.sp,
        )
    }
}

@Composable
private fun VersionCell(label: String, value: String, color: Color, modifier: Modifier) {
    // The label sits dimmed above the value. The value is drawn in a monospace font so version
    // digits line up.
    Column(modifier, Arrangement.Top, Alignment.Start) {
        Text(label, color = GuideText.copy(alpha = 0.7f), fontSize = 11.sp)
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}

/**
 * The content slot renders below the title row, 8dp apart. The 4dp top padding adds to the
 * parent's 14dp spacing, giving 18dp above each method.
 */
@Composable
private fun Method(title: String, g: GuideColors, badge: String? = null, content: @Composable () -> Unit) {
    Column(Modifier.padding(top = 4.dp), Arrangement.spacedBy(8.dp), Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = g.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (badge != null) {
                Text(
                    badge,
                    Modifier.clip(RoundedCornerShape(50)).background(g.accent).padding(horizontal = 6.dp),
                    color = OnAccent,
                    fontSize = 10.sp,
                    lineHeight = 16.sp,
                )
            }
        }
        content()
    }
}

@Composable
private fun Steps(steps: Array<String>, g: GuideColors) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Numbers are 1-based, so index 0 shows "1". An empty array renders an empty column.
        steps.forEachIndexed { i, step ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // This is a 20dp accent circle. The 1dp top nudge lines it up with the first line
                // of the step text, since the Row aligns to the top.
                Box(
                    Modifier.padding(top = 1.dp).size(20.dp).clip(CircleShape).background(g.accent),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("${i + 1}", color = OnAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
                // Step text is drawn at full opacity, brighter than the dimmed lead paragraphs.
                BodyText(step, 1f)
            }
        }
    }
}

@Composable
private fun SafetyNote() {
    val shape = RoundedCornerShape(8.dp)
    // The fill and border share one colour at different alphas, the border being more opaque. Clip
    // and border use the same 8dp shape.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Color(0x1FFFAA3C))
            .border(1.dp, Color(0x59FFAA3C), shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        Arrangement.Top,
        Alignment.Start,
    ) {
        Text(stringResource(R.string.webview_guide_warn_title), color = Color(0xFFFFC46B), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        BodyText(stringResource(R.string.webview_guide_warn_body), 1f, 12)
    }
}

@Composable
private fun BodyText(text: String, alpha: Float, size: Int = 13) {
    // Line height scales with font size: 13 gives 20.8sp and 12 gives 19.2sp. alpha only dims
    // GuideText, and the colour stays the same.
    Text(text, color = GuideText.copy(alpha = alpha), fontSize = size.sp, lineHeight = (size * 1.6f).sp)
}
