/*
 * The palette under the lower-case names the screens use, with the extra accents they need. It
 * lives apart from DesignSystem.kt because Brand and brand would give the same JVM getter there.
 */
package com.cymedor.android

import androidx.compose.ui.graphics.Color

val canvas = Canvas
val panel = Panel
val brand = Brand
val muted = Muted
val border = Border
val line = Border
val ink = Ink
val soft = InkSoft
val accent = Brand
val warn = Color(0xFFFFC26B)
val danger = Color(0xFFFF453A)
val blue = Color(0xFF1D3557)
val cyan = Color(0xFF4FD1E8)
