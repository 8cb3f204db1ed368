/*
 * Describes a form to render, with its fields, submit callback and button labels.
 */
package com.cymedor.android

import com.google.gson.JsonObject

data class NativeForm(
  val title: String,
  val fields: List<FormField>,
  val submit: (JsonObject) -> Unit,
  val message: String = "",
  val confirmLabel: String = "保存"
)
