/*
 * Shows a list header that labels the orders as demo orders when state.demo is true, or as orders
 * started on this device otherwise.
 */
package com.cymedor.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.PurchaseSourceHeader(state: PurchaseState) = Text(if (state.demo) "本机演示订单" else "本机发起的订单", style = MaterialTheme.typography.titleMedium)
