/*
 * Returns the given state's dismissQuote, bound to it, as a function.
 */
package com.cymedor.android

private fun purchaseDismissQuoteAction(state: PurchaseState): () -> Unit = state::dismissQuote
