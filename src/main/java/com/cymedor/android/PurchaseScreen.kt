/*
 * Renders the purchase page for a space's pass bundle, with all data and actions coming from a
 * PurchaseState: products, past orders, the current order, a pending order, a quote, and busy,
 * error and demo flags. The state is bound to the team and initial value and then refreshed each
 * time the screen resumes. Picking a product sets state.selected, the bottom action calls prepare,
 * and once state.quote is set a dialog offers create, whose callback hands its result and the
 * context to launchWechatPayment. Records are read field by field through text with string keys.
 */
package com.cymedor.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

@Composable
fun PurchaseScreen(
    state: PurchaseState,
    team: String,
    space: String,
    initial: String,
    onSpace: () -> Unit,
) {
    // The context is read here during composition because the dialog's click callback runs outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect restarts, and so calls bind again, only when team or initial changes. Other
    // recompositions reuse the running effect.
    LaunchedEffect(team, initial) { state.bind(team, initial) }
    // repeatOnLifecycle starts the block each time the lifecycle reaches RESUMED and cancels it
    // when the lifecycle drops below that, so resume runs on every return to this screen. A new
    // team or lifecycle restarts the loop.
    LaunchedEffect(team, lifecycle) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { state.resume() } }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list only the height left over by the bottom bar, so the bar stays
        // pinned while the list scrolls.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The header text switches on state.demo. A blank space shows a prompt to bind one
            // instead of the space name.
            item { Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = panel), border = BorderStroke(1.dp, line)) { Column(Modifier.padding(16.dp)) { Text(if (state.demo) "演示信号包" else "信号包", color = brand, style = MaterialTheme.typography.labelMedium); Text(if (space.isBlank()) "绑定信号空间后激活" else "所属空间：$space", style = MaterialTheme.typography.headlineMedium); Text(if (state.demo) "未配置真实支付密钥时，演示模式仅展示你当前可用的解卡甬道，不触发真实支付或扣款。配置微信支付 Secret 与 Webhook 密钥后将切换为真实支付。"else "充值后获得 8 小时 / 8 道闸门的解卡甬道。好友码购买的份额属于好友空间。", color = muted, style = MaterialTheme.typography.bodySmall) } } }
            if (state.demo) item { Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = panel), border = BorderStroke(1.dp, line)) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text("当前为演示环境，不会产生真实支付。", color = warn, fontWeight = FontWeight.SemiBold); Text("请在 Release Secrets 配置 WECHAT_PAY_MCH_ID、WECHAT_PAY_API_V3_KEY、WECHAT_PAY_PRIVATE_KEY、WECHAT_PAY_SERIAL_NO 与 WECHAT_PAY_WEBHOOK_KEY 并配置微信支付 Webhook 后开启。"+ "此环境不会创建真实扣款。", color = muted, style = MaterialTheme.typography.bodySmall) } } }
            // This button appears only when no team is bound and hands navigation to the caller
            // through onSpace.
            if (team.isBlank()) item { OutlinedButton(onSpace, Modifier.fillMaxWidth()) { Text("前往信号空间") } }
            // remaining_ms is parsed as a Long, and a missing or non-numeric value falls back to 0
            // before millis formats it. The passes count is shown against a fixed total of 8.
            item { Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = panel), border = BorderStroke(1.dp, line)) { Column(Modifier.padding(16.dp)) { Text("当前甬道", style = MaterialTheme.typography.labelMedium); Text("${millis(text(state.order, "remaining_ms").toLongOrNull() ?: 0)} · ${text(state.order, "passes")}/8", style = MaterialTheme.typography.headlineSmall) } } }
            if (state.busy) item { CircularProgressIndicator() }
            state.error?.let { item { Text(it, color = danger) } }
            // Items are keyed by id, so ids must be unique because LazyColumn rejects duplicate
            // keys. Selection is compared by id rather than object identity, so a reloaded list
            // keeps its highlight when ids match.
            items(state.products, key = { text(it, "id") }) { product -> Card(Modifier.fillMaxWidth().clickable { state.selected = product }, colors = CardDefaults.cardColors(containerColor = if (text(state.selected, "id") == text(product, "id")) blue else panel), border = BorderStroke(1.dp, if (text(state.selected, "id") == text(product, "id")) cyan else line)) { Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(text(product, "name"), fontWeight = FontWeight.SemiBold); Text("¥${yuan(text(product, "amount"))}", color = warn) }; if (text(state.selected, "id") == text(product, "id")) Icon(Icons.Outlined.Check, null, tint = cyan) } } }
            // The pending card shows the order's out_trade_no, and its button stays disabled while
            // state.busy is true.
            state.pending?.let { pending -> item { Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = panel), border = BorderStroke(1.dp, warn.copy(alpha = .32f))) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(if (state.demo) "待完成演示订单" else "待支付订单", color = warn, fontWeight = FontWeight.SemiBold); Text("订单：${text(pending, "out_trade_no")}", color = muted, style = MaterialTheme.typography.bodySmall); OutlinedButton({ state.completeDemo() }, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("完成演示并确认到账") } } } } }
            // The date shown is paid_at, falling back to created_at when paid_at is blank, so
            // unpaid orders still show when they were made.
            if (state.orders.isNotEmpty()) { item { Text("本空间记录", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelMedium) }; items(state.orders, key = { text(it, "id") }) { order -> ListItem({ Text("¥${yuan(text(order, "amount"))} · ${text(order, "passes")} 道闸") }, supportingContent = { Text("${paymentStatus(text(order, "status"), state.demo)} · ${shortDate(text(order, "paid_at").ifBlank { text(order, "created_at") })}", color = muted) }) } }
        }
        // The action is enabled only when state.ready is true, nothing is busy, a product is
        // selected and no order is pending, so an open pending order blocks a new one. With
        // nothing selected, yuan receives an empty string.
        Surface(color = panel, shadowElevation = 4.dp) { Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) { Column(Modifier.weight(1f)) { Text(if (state.demo) "演示金额" else "套餐价格", color = muted, style = MaterialTheme.typography.labelSmall); Text("¥${yuan(state.selected?.let { text(it, "amount") } ?: "")}", style = MaterialTheme.typography.titleLarge) }; ActionButton(if (state.demo) "体验购买" else "确认订单", Icons.Outlined.AccountBalanceWallet, state.ready && !state.busy && state.selected != null && state.pending == null) { state.prepare() } } }
    }
    // Tapping outside the dialog and pressing cancel both call dismissQuote. Confirming passes
    // create a callback that receives a value and launches payment with the context captured
    // above.
    state.quote?.let { quote -> AlertDialog(onDismissRequest = state::dismissQuote, confirmButton = { TextButton(onClick = { state.create { launchWechatPayment(context, it) } }, enabled = !state.busy) { Text(if (state.demo) "启动演示支付" else "启动微信支付") } }, dismissButton = { TextButton(state::dismissQuote) { Text("取消") } }, title = { Text(if (state.demo) "确认演示订单" else "确认支付订单") }, text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { Text(text(quote, "name")); Text("¥${yuan(text(quote, "amount"))}", color = brand, style = MaterialTheme.typography.headlineMedium); Text("所属空间：$space", color = muted); Text(if (state.demo) "将进入模拟支付，不会打开微信或扣款。" else "使用微信 App 支付，到账以服务端确认为准。", color = muted, style = MaterialTheme.typography.bodySmall) } }) }
}
