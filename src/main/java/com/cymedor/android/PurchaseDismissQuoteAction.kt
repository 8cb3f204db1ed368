/*
 * Returns the given state's dismissQuote, bound to that receiver, as a function.
 */
package com.cymedor.android

private fun purchaseDismissQuoteAction(receiver: PurchaseState): () -> Unit = receiver::dismissQuote
