/*
 * Maps job status codes to an active flag and display labels, and builds the request body for a
 * generation job. The builder copies only the keys allowed for the mode. Agent mode then resolves
 * each model role against the offered options. Image and video modes require a chosen model and
 * add a type tag.
 */
package com.cymedor.android

import com.google.gson.JsonObject

private const val OPEN_GEN = "workspace/open-gen"

fun inspirationActive(status: String) = status in setOf("pending", "processing", "queued", "running", "waiting_tool", "waiting_user")

fun inspirationStatus(status: String) = when (status) {
  "pending", "queued" -> "已排队"
  "processing", "running" -> "生成中"
  "waiting_tool" -> "生成素材中"
  "waiting_user" -> "等待你的回复"
  "completed" -> "已完成"
  "failed" -> "生成失败"
  "cancelled" -> "已停止"
  else -> status
}

fun inspirationPayload(mode: String, input: JsonObject, conversationId: String, models: JsonObject): JsonObject {
  // This runs before any copying, so in every mode the prompt must be non-blank and at most 5000
  // characters.
  require(input.text("prompt").isNotBlank() && input.text("prompt").length <= 5000) { "请输入 1–5000 字的创作描述" }
  val keys = if (mode == "agent") listOf("prompt", "references", "skillMode", "skillId", "modelMode", "agentModelId", "imageModelId", "videoModelId", "imageOptions", "videoOptions")
    else listOf("prompt", "references", "modelId", "options")
  // Deep copies keep later edits to the payload from changing the caller's input, and keys missing
  // from the input are skipped.
  val payload = JsonObject().also { out -> keys.forEach { key -> input.get(key)?.let { out.add(key, it.deepCopy()) } } }
  if (conversationId.isNotBlank()) payload.addProperty("conversationId", conversationId)
  if (mode == "agent") {
    require(payload.rows("references").size <= 20) { "Agent 最多支持 20 项参考素材" }
    if (!payload.has("skillMode")) payload.addProperty("skillMode", "auto")
    listOf(Triple("image", "imageModelId", "图片"), Triple("video", "videoModelId", "视频"), Triple("llm", "agentModelId", "文本")).forEach { (role, key, label) ->
      val options = models.obj(role).rows().filter { it.text("id").isNotBlank() }
      val selection = payload.text(key)
      // A chosen id that is no longer offered fails rather than falling back. With no choice, the
      // option flagged isDefault wins, else the first.
      val option = if (selection.isNotBlank()) options.firstOrNull { it.text("id") == selection }
        ?: throw IllegalArgumentException("所选${label}模型已不可用，请刷新后重新选择") else options.firstOrNull { it.flag("isDefault") } ?: options.firstOrNull()
        ?: throw IllegalArgumentException("暂无可用${label}模型，请刷新后重试")
      payload.addProperty(key, option.text("id"))
    }
    // This is forced to manual, whatever the input said, because every model id has just been
    // filled in.
    payload.addProperty("modelMode", "manual")
    return payload
  }
  require(mode in listOf("image", "video")); require(payload.text("modelId").isNotBlank()) { "请选择生成模型" }
  payload.addProperty("type", mode); return payload
}
