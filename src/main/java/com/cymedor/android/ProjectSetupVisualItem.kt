/*
 * Lazy-list item that summarizes the project's ratio and the given styleName in one
 * SettingSection, calling onEdit with "visual" from its trailing callback.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

internal class ProjectSetupVisualItem(
    private val project: JsonObject,
    private val styleName: String,
    private val busy: Boolean,
    private val onEdit: (String) -> Unit
) {
    @Composable fun invoke(scope: LazyItemScope) {
    // Each value falls back to the same unset label when blank, and the newline puts ratio and
    // style on separate lines.
    SettingSection("画面设定", "画面比例 · ${text(project, "ratio").ifBlank { "未设置" }}\n画面风格 · ${styleName.ifBlank { "未设置" }}", busy) { onEdit("visual") }
}
}
