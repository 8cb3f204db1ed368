/*
 * Lazy-list item that shows the project's globalPrompt in a SettingSection, forwarding busy and
 * calling onEdit with "prompt" from its trailing callback.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

internal class ProjectSetupPromptItem(
    private val project: JsonObject,
    private val busy: Boolean,
    private val onEdit: (String) -> Unit
) {
    @Composable fun invoke(scope: LazyItemScope) {
    // A blank prompt is replaced by guidance text, so the body is never empty.
    SettingSection("全局提示词", text(project, "globalPrompt").ifBlank { "设置贯穿所有画面的风格、光线与细节要求。" }, busy) { onEdit("prompt") }
}
}
