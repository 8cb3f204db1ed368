/*
 * Wraps choosing one product as a no-argument callback forwarding to state.choose.
 */
package com.cymedor.android

import com.google.gson.JsonObject

internal class PurchaseChooseAction(
    private val state: PurchaseState,
    private val product: JsonObject,
) : () -> Unit {
    override fun invoke() = state.choose(product)
}
