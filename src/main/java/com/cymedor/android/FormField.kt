package com.cymedor.android

/**
 * A single input field of a form.
 */
data class FormField(
    val key: String,
    val label: String,
    val initial: String = "",
    val multiline: Boolean = false,
    val required: Boolean = true,
    /** Selectable options as pairs; empty when the field has none. */
    val choices: List<Pair<String, String>> = emptyList(),
    val number: Boolean = false,
)
