package com.brireren.app

import androidx.compose.ui.graphics.Color

// Background gradient, accent and card colors of a guide page.
private class GuideColors(
    val top: Color,
    val bottom: Color,
    val accent: Color,
    val card: Color,
)
