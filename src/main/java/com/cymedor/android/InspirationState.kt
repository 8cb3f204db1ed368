/*
 * Holds the Compose-observable state for one team's generation conversations: the conversation
 * list, the turns of the open conversation, and agent runs together with the records they
 * produced. Network work is launched on the supplied scope through the request callback. Each
 * result is applied only if the serial stamp captured at launch is still current, so switching
 * team or conversation discards late responses. loading marks reads in flight and busy marks
 * writes, and most entry points return early while either is set. refresh, more, poll and submit
 * do nothing until bind has set a non-blank team.
 */
package com.cymedor.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * request is called as (team, path, body, query), and reads pass a null body. saveUncertain and
 * readUncertain persist the uncertain flag per team, so it survives a new instance of this state.
 */
class InspirationState(private val scope: CoroutineScope, private val request: suspend (String, String, JsonObject?, Map<String, String>) -> JsonObject, private val onAuthError: (Exception) -> Unit = {}, private val saveUncertain: (String, Boolean) -> Unit = { _, _ -> }, private val readUncertain: (String) -> Boolean = { false }) {
    // These setters are private, so only bind, open and submit move the context; every such move
    // also changes serial.
    var teamId by mutableStateOf(""); private set; var conversationId by mutableStateOf(""); private set
    var conversations by mutableStateOf(listOf<JsonObject>())
    var hasMoreConversations by mutableStateOf(false)
    var turns by mutableStateOf(listOf<JsonObject>())
    // cursorInitialized records that nextCursor came from a first page or an older page, so later
    // polls of the newest page leave it alone.
    var nextCursor by mutableStateOf(""); private set; private var cursorInitialized = false
    var models by mutableStateOf(JsonObject())
    var skills by mutableStateOf(listOf<JsonObject>())
    var loading by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null); private set
    var setupErrors by mutableStateOf(listOf<String>())
    var uncertain by mutableStateOf(false); private set
    // Agent turns are judged by their run status and all other turns by their record status, using
    // inspirationActive.
    val active get() = turns.any { inspirationActive(it.obj(if (it.text("kind") == "agent") "run" else "record").text("status")) }
    // submit refuses to start while this is non-null, so only one agent run can be active at a
    // time.
    val activeAgent get() = turns.lastOrNull { it.text("kind") == "agent" && inspirationActive(it.obj("run").text("status")) }?.obj("run")
    // Bumped on every context change; coroutines drop results whose stamp is no longer current.
    internal var serial = 0
    // Only bind cancels this job, and only refresh and open assign it; jobs from more, submit and
    // agentAction are dropped through the stamp check instead.
    private var job: Job? = null
    internal suspend fun get(team: String, path: String, query: Map<String, String> = emptyMap()) = request(team, path, null, query)
    // CancellationException is rethrown so that coroutine cancellation keeps propagating instead
    // of showing up as an error. Codes 401 and 1006 also reach onAuthError before the message is
    // stored.
    internal fun failure(exception: Exception) { if (exception is CancellationException) throw exception; if (exception is ApiException && exception.code in listOf(401, 1006)) onAuthError(exception); error = exception.message ?: "请求失败，请重试" }
    // The body runs only when the team actually changes. busy and loading are forced to false so
    // that the refresh at the end is not blocked by work from the old team, whose results the
    // bumped serial already voids.
    fun bind(team: String) { if (team != teamId) { serial++; job?.cancel(); teamId = team; conversationId = ""; turns = emptyList(); conversations = emptyList(); models = JsonObject(); skills = emptyList(); nextCursor = ""; cursorInitialized = false; hasMoreConversations = false; error = null; busy = false; loading = false; uncertain = readUncertain(team); if (team.isNotBlank()) refresh() } }
    // The first page holds 20 conversations. If a conversation is open, its newest turns are
    // reloaded under the same stamp.
    fun refresh() { if (teamId.isBlank() || busy || loading) return; val team = teamId; val stamp = serial; loading = true; error = null; job = scope.launch { try { val page = get(team, "workspace/open-gen/conversations", mapOf("pageSize" to "20")); if (stamp == serial) { conversations = page.rows(); hasMoreConversations = page.flag("hasMore") }; if (conversationId.isNotBlank()) fetchTurns(team, conversationId, stamp) } catch (exception: Exception) { if (stamp == serial) failure(exception) } finally { if (stamp == serial) loading = false } } }
    // Bumping serial drops in-flight turns for the previous conversation. A blank id just clears
    // the view without making a request.
    fun open(id: String) { if (busy || loading) return; serial++; conversationId = id; turns = emptyList(); nextCursor = ""; cursorInitialized = false; error = null; if (id.isNotBlank()) { val stamp = serial; val team = teamId; loading = true; job = scope.launch { try { fetchTurns(team, id, stamp) } catch (exception: Exception) { if (stamp == serial) failure(exception) } finally { if (stamp == serial) loading = false } } } }
    private suspend fun hydrate(team: String, turn: JsonObject): JsonObject {
        if (turn.text("kind") != "agent") return turn
        val runRef = turn.obj("run"); val runId = runRef.text("id").ifBlank { turn.text("id") }
        val existing = turns.firstOrNull { it.text("id") == turn.text("id") }?.obj("run")
        // A finished run that already has events is reused from the current list, and it is
        // deep-copied so that adding artifacts does not mutate the displayed state. Active or
        // unseen runs are fetched again.
        val agentRun = if (existing?.has("events") == true && !inspirationActive(existing.text("status"))) existing.deepCopy() else get(team, "workspace/open-gen/agent-runs/$runId")
        // With finalOutput recordIds [a, b] and event payloads recordId b and recordIds [c, ""],
        // this gives [a, b, c], which leads to three record requests made one after another.
        val recordIds = ((agentRun.obj("finalOutput").strings("recordIds") + agentRun.rows("events").flatMap { listOf(it.obj("payload").text("recordId")) + it.obj("payload").strings("recordIds") }).filter { it.isNotBlank() }).distinct()
        agentRun.add("artifacts", json("list" to recordIds.map { get(team, "workspace/open-gen/records/$it") }).get("list"))
        return turn.deepCopy().also { it.add("run", agentRun) }
    }
    internal suspend fun fetchTurns(team: String, id: String, stamp: Int, older: Boolean = false) {
        // The cursor is sent only when paging backwards; without it the server returns the newest
        // page.
        val page = get(team, "workspace/open-gen/conversations/$id/turns", mapOf("pageSize" to "20") + if (older) mapOf("cursor" to nextCursor) else emptyMap())
        val hydrated = page.rows().map { hydrate(team, it) }
        // Hydration happens before this check, so a stale page still costs its requests but never
        // reaches state.
        if (stamp != serial || id != conversationId) return
        error = null
        // associateBy keeps the last entry for each id, so freshly hydrated turns replace the
        // older copies. The sort key is createdAt followed by id, compared as strings.
        turns = (turns + hydrated).associateBy { it.text("id") }.values.sortedBy { it.text("createdAt") + it.text("id") }
        // Suppose the first load sets cursor X. Polls then return here and keep X. A later older
        // fetch with X that reports no more pages sets the cursor to "".
        if (!older && cursorInitialized) return
        nextCursor = if (page.flag("hasMore")) page.text("nextCursor") else ""; cursorInitialized = true
    }
    // Runs in the caller's coroutine without setting loading, and skips while any other load or
    // write is underway.
    suspend fun poll() { if (loading || busy || teamId.isBlank() || conversationId.isBlank()) return; val team = teamId; val id = conversationId; val stamp = serial; try { fetchTurns(team, id, stamp) } catch (exception: Exception) { if (stamp == serial) failure(exception) } }
    // When older is false, the list pages forward from the last loaded conversation's id. The
    // filter keeps the first copy of each id, because keys.add is false for a repeat. The early
    // return@launch still passes through finally and clears loading.
    fun more(older: Boolean) { if (busy || loading || teamId.isBlank()) return; val stamp = serial; val team = teamId; loading = true; scope.launch { try { if (older) { if (nextCursor.isBlank()) return@launch; fetchTurns(team, conversationId, stamp, true) } else { if (!hasMoreConversations) return@launch; val page = get(team, "workspace/open-gen/conversations", mapOf("pageSize" to "20", "lastId" to conversations.last().text("id"))); if (stamp == serial) { val keys = mutableSetOf<String>(); conversations = (conversations + page.rows()).filter { keys.add(it.text("id")) }; hasMoreConversations = page.flag("hasMore") } } } catch (exception: Exception) { if (stamp == serial) failure(exception) } finally { if (stamp == serial) loading = false } } }
    // Clearing the flag, both here and in storage, is what allows submit to run again.
    fun acknowledgeUncertain() { uncertain = false; saveUncertain(teamId, false) }
    // A failed submit stays uncertain when the server may still have accepted it (no response or a 5xx), so it is not resent blindly.
    fun submit(mode: String, input: JsonObject, onSuccess: () -> Unit) { if (busy || loading || uncertain || teamId.isBlank() || activeAgent != null) return; val team = teamId; val stamp = ++serial; val payload = try { inspirationPayload(mode, input, conversationId, models) } catch (exception: Exception) { failure(exception); return }; busy = true; error = null; saveUncertain(team, true); scope.launch { var attempted = false; try { val response = request(team, if (mode == "agent") "workspace/open-gen/agent-runs" else "workspace/open-gen/generate", payload, emptyMap()); attempted = true; saveUncertain(team, false); if (stamp != serial) return@launch; conversationId = response.text("conversationId"); uncertain = false; val turnId = response.text(if (mode == "agent") "runId" else "id"); val local = payload.deepCopy(); response.entrySet().forEach { local.add(it.key, it.value) }; local.addProperty("id", turnId); local.addProperty("createdAt", Instant.now().toString()); turns = turns + json("id" to turnId, "kind" to if (mode == "agent") "agent" else "normal", "createdAt" to local.text("createdAt"), if (mode == "agent") "run" to local else "record" to local); onSuccess(); fetchTurns(team, conversationId, stamp); val conversationList = get(team, "workspace/open-gen/conversations", mapOf("pageSize" to "20")); if (stamp == serial) { conversations = conversationList.rows(); hasMoreConversations = conversationList.flag("hasMore") } } catch (exception: Exception) { if (stamp == serial) { val definiteRejection = attempted || (exception is ApiException && exception.code !in 500..599); uncertain = !definiteRejection; saveUncertain(team, uncertain); failure(exception); if (uncertain) error = "提交结果尚未确认，请先刷新历史记录核对，避免重复生成和扣费。" } } finally { if (stamp == serial) busy = false } } }
    // confirm and decline post to video-confirmation with a boolean, answer sends the text, and
    // any other action posts an empty body to a path named after the action. The matching run is
    // then updated optimistically to cancelled or running, with pendingAction removed. fetchTurns
    // then reconciles that update with the server.
    fun agentAction(run: JsonObject, action: String, answer: String = "", onSuccess: () -> Unit = {}) { if (busy || loading || teamId.isBlank()) return; val team = teamId; val stamp = ++serial; busy = true; error = null; scope.launch { try { val pending = run.obj("pendingAction"); val body = when (action) { "confirm", "decline" -> json("toolCallId" to pending.text("toolCallId"), "confirmed" to (action == "confirm")); "answer" -> json("toolCallId" to pending.text("toolCallId"), "answer" to answer); else -> JsonObject() }; val path = if (action == "confirm" || action == "decline") "video-confirmation" else action; request(team, "workspace/open-gen/agent-runs/${run.text("id")}/$path", body, emptyMap()); if (stamp != serial) return@launch; turns = turns.map { turn -> if (turn.obj("run").text("id") != run.text("id")) turn else turn.deepCopy().also { clone -> val refreshed = run.deepCopy(); refreshed.addProperty("status", if (action == "cancel") "cancelled" else "running"); refreshed.remove("pendingAction"); clone.add("run", refreshed) } }; onSuccess(); fetchTurns(team, conversationId, stamp) } catch (exception: Exception) { if (stamp == serial) failure(exception) } finally { if (stamp == serial) busy = false } } }
}

/*
 * Maps job status codes to an active flag and display labels, and builds the request body for a
 * generation job. The builder copies only the keys allowed for the mode. Agent mode then resolves
 * each model role against the offered options. Image and video modes require a chosen model and
 * add a type tag.
 */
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
