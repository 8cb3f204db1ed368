/*
 * Renders a card warning that the last submission's result is unconfirmed. It asks the user to
 * refresh and check the history before dismissing the warning.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class UncertainNoticeItem(
    private val state: InspirationState,
    private val locked: Boolean,
) {
    @Composable
    fun invoke(receiver: LazyItemScope) {
        SurfaceCard {
            Text("上次提交结果待确认", style = MaterialTheme.typography.titleMedium)
            Text("请刷新并检查历史创作，确认是否已有任务。", color = muted)
            // Dismissing calls acknowledgeUncertain on the state and is disabled while locked is
            // true.
            TextButton({ state.acknowledgeUncertain() }, enabled = !locked) { Text("我知道了") }
        }
    }
}
