/*
 * Formats money amounts and maps payment states to labels.
 */
package com.cymedor.android

import java.math.RoundingMode

/**
 * Rounds half up to two places, for example "3.455" gives "3.46". Unparseable text shows a dash.
 */
fun yuan(value: String) = value.toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP)?.toPlainString() ?: "—"

fun paymentStatus(value: String, demo: Boolean) = when (value) {
  "paid" -> if (demo) "演示完成" else "支付成功"; "cancelled" -> "已取消"; "closed", "expired" -> "已关闭"
  "failed" -> "支付失败"; "unknown" -> "结果待核对"; else -> "等待支付确认"
}
