/*
 * Null-tolerant readers over Gson trees return empty values for missing or wrongly typed fields
 * instead of throwing, and a filter keeps only the model entries visible on Android.
 */
@file:JvmName("ApiClientKt")

package com.cymedor.android

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Copies the response and replaces its list with copies of the rows whose
 * metadata.mobileVisibility.android is not boolean false. A missing or non-boolean flag keeps the
 * row, and non-object items are dropped by rows.
 */
fun mobileModelCatalogue(response: JsonObject): JsonObject {
    if (response.get("list")?.isJsonArray != true) return response
    return response.deepCopy().apply {
        val entries = JsonArray()
        response.rows().filter {
            it.obj("metadata").obj("mobileVisibility").get("android")
                ?.takeIf { value -> value.isJsonPrimitive && value.asJsonPrimitive.isBoolean }
                ?.asBoolean != false
        }.forEach { entries.add(it.deepCopy()) }
        add("list", entries)
    }
}

fun JsonObject.rows(key: String = "list"): List<JsonObject> =
    get(key)?.takeIf(JsonElement::isJsonArray)?.asJsonArray
        ?.mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject } ?: emptyList()

fun JsonObject.obj(key: String): JsonObject =
    get(key)?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: JsonObject()

fun JsonObject.text(key: String): String =
    get(key)?.takeIf(JsonElement::isJsonPrimitive)?.asString.orEmpty()

fun JsonObject.flag(key: String): Boolean =
    get(key)?.takeIf(JsonElement::isJsonPrimitive)?.let { runCatching { it.asBoolean }.getOrDefault(false) } ?: false

fun JsonObject.strings(key: String): List<String> =
    get(key)?.takeIf(JsonElement::isJsonArray)?.asJsonArray?.map { it.asString } ?: emptyList()

// The same readers in function form; the JVM names keep them apart from the extensions.
@JvmName("rowsOf") fun rows(json: JsonObject, key: String = "list") = json.rows(key)
@JvmName("objOf") fun obj(json: JsonObject, key: String) = json.obj(key)
@JvmName("textOf") fun text(json: JsonObject?, key: String) = json?.text(key).orEmpty()
@JvmName("flagOf") fun flag(json: JsonObject, key: String) = json.flag(key)
@JvmName("stringsOf") fun strings(json: JsonObject, key: String) = json.strings(key)

/**
 * Values go through Gson.toJsonTree, so null becomes JSON null and maps or lists become JSON
 * objects and arrays.
 */
fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    pairs.forEach { (key, value) -> add(key, Gson().toJsonTree(value)) }
}
