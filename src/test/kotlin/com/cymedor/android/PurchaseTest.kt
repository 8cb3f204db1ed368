/*
 * Tests buying a pass through the profile's 充值 row with a demo payment, plus the pure money,
 * status and WeChat-parameter rules. The UI test ends with the server's order still pending. It
 * checks that the app keeps that same order as pending and that no passes were granted.
 */
package com.cymedor.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Purchase through the profile's 充值 row; the money, status and WeChat-parameter rules. */
class PurchaseTest : AppTest() {
    /**
     * An overload that takes text: it scrolls the first scrollable node until a node containing
     * the text is composed.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    @Test
    fun quotesAndCreatesAnOrderThatStaysUnpaid() {
        val team = space(signIn())
        launch()
        tap("我的")
        tap("充值")
        until { vm().purchase.products.isNotEmpty() }
        scrollTo("四道信号包")
        tap("四道信号包")
        tap("体验购买")
        waitFor("确认演示订单")
        // The price ¥29.90 must appear inside the confirmation dialog, not only on the product
        // card.
        compose.onNode(hasText("¥29.90") and hasAnyAncestor(isDialog())).assertExists()
        tap("启动演示支付")
        // Waits until the order has been created and stored as pending before the demo is
        // finished.
        until { vm().purchase.pending != null && !vm().purchase.busy }
        scrollTo("完成演示并确认到账")
        tap("完成演示并确认到账")
        until { !vm().purchase.busy }
        scrollTo("等待支付确认")
        val order = server.orders.values.single { it.teamId == team }
        assertEquals("pending" to "pass-4", order.status to order.productId)
        assertEquals(text(vm().purchase.pending, "id"), order.id)
        assertEquals("0", text(vm().purchase.order, "passes"))
    }

    @Test
    fun moneyStatusAndWechatParameters() {
        // yuan rounds half away from zero to two places, so 3.455 gives 3.46, -1.005 gives -1.01
        // and 2.004 gives 2.00. Empty or non-numeric text shows a dash.
        assertEquals(listOf("3.46", "9.90", "2.00", "-1.01", "—", "—"), listOf("3.455", "9.9", "2.004", "-1.005", "", "九元").map(::yuan))
        // In these cases the flag changes only paid: true reads as a finished demo. Expired reads
        // like closed, unknown asks for a check, and pending or blank means waiting.
        assertEquals(
            listOf("演示完成", "支付成功", "已取消", "已关闭", "已关闭", "支付失败", "结果待核对", "等待支付确认", "等待支付确认"),
            listOf("paid" to true, "paid" to false, "cancelled" to false, "closed" to false, "expired" to true, "failed" to false,
                "unknown" to false, "pending" to false, "" to true).map { paymentStatus(it.first, it.second) },
        )
        val params = json("appId" to "wx1", "partnerId" to "p", "prepayId" to "pp", "nonceStr" to "n", "timeStamp" to "1", "sign" to "s", "packageValue" to "Sign=WXPay")
        // A complete set whose appId matches passes. A blank or different expected AppID is
        // refused, and so are a blank sign and a packageValue other than Sign=WXPay.
        validateWechatParams(params, "wx1")
        fun refusal(params: com.google.gson.JsonObject, appId: String) = assertThrows(IllegalArgumentException::class.java) { validateWechatParams(params, appId) }.message
        assertEquals("微信 AppID 与订单不匹配", refusal(params, ""))
        assertEquals("微信 AppID 与订单不匹配", refusal(params, "wx2"))
        assertEquals("服务端未返回完整的 App 支付参数", refusal(params.deepCopy().apply { addProperty("sign", " ") }, "wx1"))
        assertEquals("服务端未返回完整的 App 支付参数", refusal(params.deepCopy().apply { addProperty("packageValue", "prepay_id=pp") }, "wx1"))
    }
}
