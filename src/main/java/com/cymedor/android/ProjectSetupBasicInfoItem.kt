/*
 * Lazy-list item that shows the project's description in a SettingSection, forwarding busy and
 * calling onEdit with the key "basic" from the section's trailing callback.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

internal class ProjectSetupBasicInfoItem(
    private val project: JsonObject,
    private val busy: Boolean,
    private val onEdit: (String) -> Unit
) {
    @Composable fun invoke(scope: LazyItemScope) {
    // A blank or missing description is replaced by placeholder prompt text.
    SettingSection("基本信息", text(project, "description").ifBlank { "补充故事简介，让创作方向更清晰。" }, busy) { onEdit("basic") }
}
}
