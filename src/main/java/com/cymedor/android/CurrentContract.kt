/*
 * Extension helpers that pick a version from an item's JSON, plus the login request body.
 */
package com.cymedor.android

import com.google.gson.JsonObject

fun JsonObject.playableVideoVersion(): JsonObject {
  // Playable means a video URL, not image type, and not pending, processing or failed.
  val videos = rows("versions").filter { it.text("videoUrl").isNotBlank() && it.text("type") != "image" && it.text("status") !in listOf("pending", "processing", "failed") }
  val pointed = rows("variants").firstOrNull { it.flag("isMain") && it.text("type") == "video" }?.text("versionId")
  // Falls back to the first playable version, then to an empty object.
  return videos.firstOrNull { it.text("id") == pointed } ?: videos.firstOrNull() ?: JsonObject()
}

fun JsonObject.mainVersion(): JsonObject = rows("variants").firstOrNull { it.flag("isMain") }?.text("versionId")?.let { id -> rows("versions").firstOrNull { it.text("id") == id } } ?: rows("versions").firstOrNull { it.text("status") == "completed" } ?: JsonObject()

@JvmName("playableVideoVersionOf") fun playableVideoVersion(json: JsonObject) = json.playableVideoVersion()
@JvmName("mainVersionOf") fun mainVersion(json: JsonObject) = json.mainVersion()

fun loginBody(phone: String, code: String, fingerprint: String): JsonObject = json("phone" to phone, "code" to code, "deviceFingerprint" to fingerprint)
