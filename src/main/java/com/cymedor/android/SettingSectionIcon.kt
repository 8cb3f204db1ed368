/*
 * Composable that draws an outlined edit icon tinted with brand, using the edit label followed by
 * title as its content description.
 */
package com.cymedor.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private class SettingSectionIcon(
    private val title: String
) : @Composable () -> Unit {
    @Composable override fun invoke() {
    Icon(Icons.Outlined.Edit, "编辑$title", tint = brand)
}
}
