/*
 * Renders one purchase order as a card in a lazy list: a status line from paymentStatus, then the
 * name and the amount passed through yuan, then actions chosen by state.demo. In demo mode four
 * buttons call state.simulate with paid, cancelled, failed or pending. Otherwise one button calls
 * state.queryPayment, and the hint says that the server-side order query decides the result, not
 * the return from WeChat.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@Composable
private fun LazyItemScope.PurchaseOrderItem(order: JsonObject, state: PurchaseState) {
        SurfaceCard {
            Text(paymentStatus(order.text("status"), state.demo), style = MaterialTheme.typography.titleMedium)
            Text("${order.text("name")} · ¥${yuan(order.text("amount"))}", color = muted)
            // Demo orders offer simulated outcomes instead of a server-side query.
            if (state.demo) {
                Text("选择一个结果体验支付流程", style = MaterialTheme.typography.bodySmall, color = muted)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    ActionButton("模拟成功") { state.simulate("paid") }
                    SecondaryButton("模拟取消") { state.simulate("cancelled") }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { state.simulate("failed") }) { Text("模拟失败") }
                    TextButton(onClick = { state.simulate("pending") }) { Text("稍后处理") }
                }
            } else {
                Text("微信返回不代表到账，以服务端查单结果为准。", style = MaterialTheme.typography.bodySmall, color = muted)
                // Disabled while state.busy is true, so it cannot start another query until that
                // flag clears.
                ActionButton("查询支付结果", enabled = !state.busy, onClick = state::queryPayment)
            }
        }
}
