/*
 * Stand-in for the vendor backend (tests and the start only): open-gen inspiration (conversations,
 * turns, records, agent runs with their pending actions), the asset center gathered from the
 * space's finished work, points, and billing. Generation is a plain stand-in (a solid-colour PNG
 * or a tiny MP4 after two reads); billing always answers unpaid: no request sets an order paid.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.time.Instant
import java.time.temporal.ChronoUnit

class Conversation(val id: String, val teamId: String, var title: String, val createdAt: String) { var updatedAt = createdAt }

class GenRecord(val id: String, val teamId: String, val conversationId: String, val type: String, val prompt: String, val createdAt: String) {
    var status = "pending"
    var progress = 0
    var modelId = ""
    var modelSnapshot = JsonObject()
    var options = JsonObject()
    var references = JsonArray()
    val images = mutableListOf<JsonObject>()
    var videoUrl = ""
    var coverUrl = ""
    var error = ""
    var runId = ""
}

class AgentRun(val id: String, val teamId: String, val conversationId: String, val prompt: String, val createdAt: String) {
    var status = "running"
    var skillMode = "auto"
    var skillId = ""
    var agentModelId = ""
    var imageModelId = ""
    var videoModelId = ""
    var references = JsonArray()
    var pendingAction: JsonObject? = null
    val events = mutableListOf<JsonObject>()
    var finalOutput = JsonObject()
    var updatedAt = createdAt
}

class Product(val id: String, val name: String, val amount: BigDecimal, val passes: Int, val description: String) { val hours = 8 }

class Order(val id: String, val teamId: String, val userId: String, val productId: String, val name: String,
            val amount: BigDecimal, val passes: Int, val created_at: String, val out_trade_no: String) {
    var status = "pending"
    var paid_at = ""
}

val SKILLS = listOf(
    "storyboard" to ("分镜脚本" to "把一句话创意扩写为分镜并出图"),
    "character" to ("角色设定" to "生成角色三视图与设定说明"),
    "poster" to ("剧集海报" to "为短剧生成竖版宣传海报"),
)

fun StubServer.spend(space: Space, cost: Int) {
    val now = Instant.now()
    val lots = space.pointLots.filter { it.expiresAt > now && it.availablePoints > 0 }.sortedBy { it.expiresAt }
    if (lots.sumOf { it.availablePoints } < cost) refuse(402, "积分不足，请充值后重试")
    var left = cost
    for (lot in lots) { val take = minOf(left, lot.availablePoints); lot.availablePoints -= take; left -= take; if (left == 0) break }
}

private fun StubServer.event(run: AgentRun, type: String, message: String, payload: JsonObject = JsonObject()) {
    run.events += json("id" to id("ev"), "type" to type, "message" to message, "createdAt" to now(), "payload" to payload)
    run.updatedAt = now()
}

private fun StubServer.conversationJson(conv: Conversation) = tree(conv).apply {
    val own = records.values.filter { it.conversationId == conv.id }
    addProperty("turnCount", own.count { it.runId.isBlank() } + runs.values.count { it.conversationId == conv.id })
    addProperty("coverUrl", own.lastOrNull { it.images.isNotEmpty() }?.images?.first()?.get("url")?.asString ?: own.lastOrNull { it.coverUrl.isNotBlank() }?.coverUrl.orEmpty())
}

/** A record that finishes after two reads of the record, its conversation or its run. */
private fun StubServer.newRecord(space: Space, conv: Conversation, type: String, prompt: String, modelId: String, options: JsonObject, references: JsonArray, runId: String = ""): GenRecord {
    val m = model(modelId)?.takeIf { it.get("type").asString == type } ?: refuse(400, "所选模型已不可用，请刷新后重新选择")
    val count = if (type == "image") (options.get("count")?.takeIf { it.isJsonPrimitive }?.asString?.toIntOrNull() ?: 1).coerceIn(1, 4) else 1
    spend(space, if (type == "video") 10 else 2 * count)
    val record = GenRecord(id("r"), space.id, conv.id, type, prompt, now()).apply {
        this.modelId = modelId; this.options = options; this.references = references; this.runId = runId
        modelSnapshot = json("id" to modelId, "name" to m.get("name").asString, "provider" to m.get("provider").asString, "modelName" to m.get("modelName").asString)
    }
    records[record.id] = record
    conv.updatedAt = now()
    val ratio = options.get("aspectRatio")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
    jobs += Job(setOf(record.id, conv.id) + if (runId.isBlank()) emptySet() else setOf(runId), 2, step = { record.status = "processing"; record.progress = 50 }) {
        val (w, h) = pngSize(ratio)
        repeat(if (type == "image") count else 0) { i ->
            record.images += json("url" to store("open-gen", "png", "image/png", solidPng(w, h, colourOf("$prompt#$i"))), "width" to w, "height" to h)
        }
        if (type == "video") {
            record.coverUrl = store("open-gen", "png", "image/png", solidPng(w, h, colourOf(prompt)))
            record.videoUrl = store("open-gen", "mp4", "video/mp4", placeholderMp4(5))
        }
        record.status = "completed"; record.progress = 100
        runs[runId]?.takeIf { it.status == "waiting_tool" }?.let { run ->
            run.status = "completed"
            run.finalOutput = json("recordIds" to listOf(record.id), "text" to "已按你的要求完成创作。")
            event(run, "completed", "创作完成", json("recordIds" to listOf(record.id)))
        }
    }
    return record
}

private fun StubServer.turns(conv: Conversation): List<JsonObject> =
    (records.values.filter { it.conversationId == conv.id && it.runId.isBlank() }.map { json("id" to it.id, "kind" to "normal", "createdAt" to it.createdAt, "record" to tree(it)) } +
        runs.values.filter { it.conversationId == conv.id }.map { json("id" to it.id, "kind" to "agent", "createdAt" to it.createdAt, "run" to tree(it)) })
        .sortedBy { it.get("createdAt").asString + it.get("id").asString }

private fun StubServer.conversationFor(c: Call, space: Space, prompt: String): Conversation {
    val id = c.s("conversationId")
    if (id.isNotBlank()) return conversations[id]?.takeIf { it.teamId == space.id } ?: refuse(404, "会话不存在")
    return Conversation(id("c"), space.id, prompt.lines().first().take(24), now()).also { conversations[it.id] = it }
}

private fun StubServer.runFor(c: Call, space: Space, id: String): AgentRun =
    runs[id]?.takeIf { it.teamId == space.id } ?: refuse(404, "任务不存在")

private fun StubServer.checkPending(c: Call, run: AgentRun): JsonObject {
    val pending = run.pendingAction?.takeIf { run.status == "waiting_user" } ?: refuse(409, "当前没有等待你处理的操作")
    if (c.s("toolCallId") != pending.get("toolCallId").asString) refuse(409, "操作已过期，请刷新后重试")
    return pending
}

fun StubServer.openGen(c: Call, rest: String): JsonObject {
    val space = with(c) { space() }
    val parts = rest.split('/')
    return when {
        rest == "skills" -> json("list" to list(SKILLS.map { (id, v) -> json("id" to id, "name" to v.first, "description" to v.second) }))
        rest == "conversations" -> {
            val all = conversations.values.filter { it.teamId == space.id }.sortedByDescending { it.updatedAt + it.id }
            val after = c.s("lastId").takeIf(String::isNotBlank)?.let { last -> all.indexOfFirst { it.id == last }.let { if (it < 0) all.size else it + 1 } } ?: 0
            val size = c.int("pageSize", 20).coerceIn(1, 100)
            json("list" to list(all.drop(after).take(size).map { conversationJson(it) }), "hasMore" to (all.size > after + size))
        }
        parts.size == 3 && parts[0] == "conversations" && parts[2] == "turns" -> {
            val conv = conversations[parts[1]]?.takeIf { it.teamId == space.id } ?: refuse(404, "会话不存在")
            tick(conv.id)
            val all = turns(conv)
            val older = c.s("cursor").takeIf(String::isNotBlank)?.let { cur -> all.take(all.indexOfFirst { it.get("id").asString == cur }.coerceAtLeast(0)) } ?: all
            val page = older.takeLast(c.int("pageSize", 20).coerceIn(1, 100))
            json("list" to list(page), "hasMore" to (older.size > page.size), "nextCursor" to page.firstOrNull()?.get("id")?.asString.orEmpty())
        }
        rest == "generate" -> {
            val type = c.s("type").ifBlank { "image" }
            if (type !in listOf("image", "video")) refuse(400, "不支持的创作类型")
            val prompt = c.need("prompt", "创作描述")
            val record = newRecord(space, conversationFor(c, space, prompt), type, prompt, c.need("modelId", "模型"), c.obj("options"), c.arr("references"))
            tree(record)
        }
        rest == "agent-runs" -> {
            val prompt = c.need("prompt", "创作描述")
            val conv = conversationFor(c, space, prompt)
            val run = AgentRun(id("run"), space.id, conv.id, prompt, now()).apply {
                skillMode = c.s("skillMode").ifBlank { "auto" }; skillId = c.s("skillId"); references = c.arr("references")
                agentModelId = c.s("agentModelId").ifBlank { "llm-pro" }; imageModelId = c.s("imageModelId").ifBlank { "img-std" }; videoModelId = c.s("videoModelId").ifBlank { "vid-std" }
            }
            runs[run.id] = run; conv.updatedAt = now()
            event(run, "started", "正在理解你的需求")
            jobs += Job(setOf(run.id, conv.id), 1) {
                if (run.status != "running") return@Job
                val video = run.prompt.contains("视频") || run.prompt.contains("video", true)
                val toolCallId = id("tool")
                run.pendingAction = if (video) json("type" to "video_confirmation", "toolCallId" to toolCallId,
                    "question" to "将使用${model(run.videoModelId)?.get("name")?.asString ?: "视频模型"}生成 5 秒视频，预计消耗 10 积分，是否继续？",
                    "options" to list(listOf(json("value" to "confirm", "label" to "确认生成"), json("value" to "decline", "label" to "暂不生成"))), "estimatedPoints" to 10)
                else json("type" to "ask_user", "toolCallId" to toolCallId, "question" to "你希望画面采用哪种风格？",
                    "options" to list(listOf("写实", "日漫", "水彩").map { json("value" to it, "label" to it) }))
                run.status = "waiting_user"
                event(run, "waiting_user", run.pendingAction!!.get("question").asString, json("toolCallId" to toolCallId))
            }
            json("runId" to run.id, "conversationId" to conv.id, "status" to run.status)
        }
        parts.size == 2 && parts[0] == "agent-runs" -> runFor(c, space, parts[1]).let { run -> tick(run.id); tree(run) }
        parts.size == 3 && parts[0] == "agent-runs" -> {
            val run = runFor(c, space, parts[1])
            val conv = conversations[run.conversationId]!!
            when (parts[2]) {
                "video-confirmation" -> {
                    checkPending(c, run); run.pendingAction = null
                    if (c.bool("confirmed")) {
                        val record = newRecord(space, conv, "video", run.prompt, run.videoModelId, JsonObject(), run.references, run.id)
                        run.status = "waiting_tool"; event(run, "tool_call", "正在生成视频", json("recordId" to record.id))
                    } else {
                        run.status = "completed"; run.finalOutput = json("recordIds" to emptyList<String>(), "text" to "已取消视频生成。")
                        event(run, "completed", "已取消视频生成")
                    }
                }
                "answer" -> {
                    checkPending(c, run)
                    val answer = c.need("answer", "回复")
                    run.pendingAction = null
                    event(run, "user_answer", answer)
                    val record = newRecord(space, conv, "image", "${run.prompt}（$answer）", run.imageModelId, JsonObject(), run.references, run.id)
                    run.status = "waiting_tool"; event(run, "tool_call", "正在生成图片", json("recordId" to record.id))
                }
                "cancel" -> {
                    if (run.status in listOf("completed", "failed", "cancelled")) refuse(409, "任务已结束")
                    run.status = "cancelled"; run.pendingAction = null
                    jobs.removeIf { run.id in it.owners }
                    records.values.filter { it.runId == run.id && it.status != "completed" }.forEach { it.status = "cancelled" }
                    event(run, "cancelled", "已停止")
                }
                else -> refuse(404, "接口不存在：${c.path}")
            }
            tree(run)
        }
        parts.size == 2 && parts[0] == "records" -> (records[parts[1]]?.takeIf { it.teamId == space.id } ?: refuse(404, "记录不存在")).let { r -> tick(r.id); tree(r) }
        else -> refuse(404, "接口不存在：${c.path}")
    }
}

/** The space's finished works: open-gen records and generated project versions. */
private fun StubServer.assetsOf(space: Space): List<JsonObject> {
    val out = mutableListOf<JsonObject>()
    records.values.filter { it.teamId == space.id && it.status == "completed" }.forEach { r ->
        val name = r.prompt.take(20).ifBlank { "灵感创作" }
        r.images.forEachIndexed { i, img ->
            val url = img.get("url").asString
            out += json("id" to "${r.id}-$i", "name" to name, "type" to "image", "url" to url, "coverUrl" to url, "prompt" to r.prompt, "createdAt" to r.createdAt, "source" to "inspiration", "folderId" to "inspiration", "recordId" to r.id)
        }
        if (r.videoUrl.isNotBlank()) out += json("id" to "${r.id}-v", "name" to name, "type" to "video", "url" to r.videoUrl, "coverUrl" to r.coverUrl, "prompt" to r.prompt, "createdAt" to r.createdAt, "source" to "inspiration", "folderId" to "inspiration", "recordId" to r.id)
    }
    projects.values.filter { it.teamId == space.id }.forEach { p ->
        val folder = "project-${p.id}"
        materials.values.filter { it.projectId == p.id }.forEach { m -> m.versions.filter { it.status == "completed" && it.source == "generated" && it.imageUrl.isNotBlank() }.forEach { v ->
            out += json("id" to v.id, "name" to m.name, "type" to "image", "url" to v.imageUrl, "coverUrl" to v.imageUrl, "prompt" to v.prompt, "createdAt" to v.createdAt, "source" to "material", "folderId" to folder, "projectId" to p.id)
        } }
        storyboards.values.filter { it.projectId == p.id }.forEach { b -> b.versions.filter { it.status == "completed" && it.videoUrl.isNotBlank() }.forEach { v ->
            out += json("id" to v.id, "name" to "${p.name} · 分镜 ${b.index}", "type" to "video", "url" to v.videoUrl, "coverUrl" to v.coverUrl, "prompt" to v.prompt, "createdAt" to v.createdAt, "source" to "storyboard", "folderId" to folder, "projectId" to p.id)
        } }
    }
    return out
}

private fun StubServer.orderFor(c: Call, space: Space): Order = orders[c.need("orderId", "订单")]?.takeIf { it.teamId == space.id } ?: refuse(404, "订单不存在")

private fun StubServer.orderJson(o: Order) = tree(o).apply { addProperty("paid", o.status == "paid"); addProperty("demo", true) }

fun StubServer.personal(c: Call): JsonObject {
    val space = with(c) { space() }
    return when (c.path) {
        "personal/assets" -> {
            val type = c.s("type"); val keyword = c.s("keyword"); val folderId = c.s("folderId")
            val all = assetsOf(space)
            val hits = all.filter { a -> (type.isBlank() || a.get("type").asString == type) && (folderId.isBlank() || a.get("folderId").asString == folderId) &&
                (keyword.isBlank() || a.get("name").asString.contains(keyword, true) || a.get("prompt").asString.contains(keyword, true)) }
                .sortedBy { it.get("createdAt").asString }.let { if (c.s("order") == "asc") it else it.reversed() }
            val page = c.int("page", 1).coerceAtLeast(1); val size = c.int("pageSize", 30).coerceIn(1, 100)
            val folders = listOf(json("id" to "inspiration", "name" to "灵感创作")) + projects.values.filter { it.teamId == space.id }.map { json("id" to "project-${it.id}", "name" to it.name) }
            folders.forEach { f -> f.addProperty("count", all.count { it.get("folderId").asString == f.get("id").asString && (type.isBlank() || it.get("type").asString == type) }) }
            json("assets" to list(hits.drop((page - 1) * size).take(size)), "folders" to list(folders), "pagination" to json("total" to hits.size, "page" to page, "pageSize" to size))
        }
        "personal/assets/export-media" -> {
            val url = c.need("url", "文件地址")
            val key = url.removePrefix(filesBase).substringBefore('?')
            val file = files[key]?.takeIf { url.startsWith(filesBase) && it.bytes != null } ?: refuse(400, "只能导出本空间的文件")
            val ext = key.substringAfterLast('.', "bin")
            val name = c.s("name").ifBlank { file.name }.let { if (it.contains('.')) it else "$it.$ext" }
            json("url" to store("exports", ext, file.contentType, file.bytes!!, name), "name" to name, "contentType" to file.contentType, "size" to file.bytes!!.size)
        }
        "personal/points" -> {
            val now = Instant.now()
            val live = space.pointLots.filter { it.expiresAt > now }
            json("availableBalance" to live.sumOf { it.availablePoints }, "totalBalance" to space.pointLots.sumOf { it.amount },
                "usedBalance" to space.pointLots.sumOf { it.amount - it.availablePoints }, "frozenBalance" to 0,
                "expiringSoon" to live.filter { it.expiresAt < now.plus(7, ChronoUnit.DAYS).plusSeconds(60) }.sumOf { it.availablePoints },
                "balanceLots" to list(space.pointLots.map { json("id" to it.id, "amount" to it.amount, "availablePoints" to it.availablePoints,
                    "expiresAt" to StubServer.ISO.format(it.expiresAt), "expireInDays" to (ChronoUnit.HOURS.between(now, it.expiresAt) + 23) / 24, "source" to it.source) }))
        }
        "payment/products" -> json("list" to list(products.map { tree(it) }), "demo" to true)
        "payment/quote" -> (products.firstOrNull { it.id == c.need("productId", "套餐") } ?: refuse(404, "套餐不存在")).let {
            json("productId" to it.id, "name" to it.name, "amount" to it.amount, "passes" to it.passes, "demo" to true)
        }
        "payment/orders" -> if (!c.post) json("list" to list(orders.values.filter { it.teamId == space.id }.reversed().map { orderJson(it) })) else {
            val product = products.firstOrNull { it.id == c.need("productId", "套餐") } ?: refuse(404, "套餐不存在")
            val order = Order(id("o"), space.id, c.user!!.id, product.id, product.name, product.amount, product.passes, now(), "STUB" + secret().take(16).uppercase())
            orders[order.id] = order
            c.message = "演示环境：订单已创建，不会发起真实支付"
            orderJson(order)
        }
        "payment/orders/query" -> orderFor(c, space).let { o -> c.message = if (o.status == "paid") "支付成功" else "订单尚未支付"; orderJson(o) }
        "payment/orders/demo-complete" -> orderFor(c, space).let { o ->
            val wanted = c.s("status").ifBlank { c.s("result") }
            if (o.status == "pending" && wanted in listOf("cancelled", "failed")) o.status = wanted
            c.message = "演示环境不会确认到账，订单保持未支付"
            orderJson(o)
        }
        "payment/pass" -> {
            val now = Instant.now()
            val active = orders.values.filter { it.teamId == space.id && it.status == "paid" }.mapNotNull { o ->
                val start = runCatching { Instant.parse(o.paid_at.ifBlank { o.created_at }) }.getOrNull() ?: return@mapNotNull null
                (start.plus(8, ChronoUnit.HOURS)) to o.passes
            }.filter { it.first > now }
            json("remaining_ms" to (active.maxOfOrNull { it.first.toEpochMilli() - now.toEpochMilli() } ?: 0L), "passes" to active.sumOf { it.second }.coerceAtMost(8))
        }
        else -> refuse(404, "接口不存在：${c.path}")
    }
}
