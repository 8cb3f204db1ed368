/*
 * Gives the pay button a simulated-payment label in demo mode and a WeChat Pay label otherwise.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.PaymentButtonLabel(state: PurchaseState) {
        Text(if (state.demo) "进入模拟支付" else "微信支付")
}
