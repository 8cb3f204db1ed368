/*
 * Holds the signed-in session, navigation and the current screen's data as Compose state. Every
 * request goes through ApiClient with the chosen space and the destination's project; refresh()
 * loads what the current destination shows, action() posts a change and refreshes. A long
 * operation leaves a receipt that currentTask() shows until it is dismissed.
 */
package com.cymedor.android

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.netease.nis.captcha.CaptchaListener
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.cymedor.android.downloadAllStoryboards as downloadStoryboards
import com.cymedor.android.extractStoryboardMaterials as extractReferences
import com.cymedor.android.login as phoneLogin

/**
 * Base address for ApiClient when the "workspace" preferences hold no "api_url" entry.
 */
const val DEFAULT_API_URL = "https://app.vendor.example/api/"

/** Keeps the session token in the app's preferences. */
class SessionStore(private val preferences: android.content.SharedPreferences) {
    /**
     * apply() writes to disk in the background, but the in-memory preferences change at once, so a
     * load() straight after sees the new token.
     */
    fun save(token: String) = preferences.edit().putString("token", token).apply()
    /**
     * A missing entry becomes "", so callers only need to test for blank, as signedIn does.
     */
    fun load() = preferences.getString("token", "").orEmpty()
    fun clear() = preferences.edit().remove("token").apply()
}

/**
 * Owns the signed-in session, the back stack and the loaded screen data. InspirationState,
 * AssetCenterState and PurchaseState are built here and share its viewModelScope, its request
 * function and its sign-out.
 */
class WorkspaceViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This one preferences file holds the token, the API address, the fingerprint, the chosen
     * space id and the per-space "uncertain_" flags.
     */
    private val preferences = application.getSharedPreferences("workspace", Context.MODE_PRIVATE)
    /** The API-address setting; the start and the tests point it at the backend stand-in. */
    val apiUrl: String = preferences.getString("api_url", null) ?: DEFAULT_API_URL
    val sessions = SessionStore(preferences)
    /**
     * Created and stored on first use, then read back unchanged on later launches until the
     * preferences are cleared.
     */
    val fingerprint: String = preferences.getString("fingerprint", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("fingerprint", it).apply() }
    val captchaId = "login"
    /**
     * The ApiClient is built with this token; signOut replaces both the token and the client
     * together.
     */
    var token = sessions.load()
    var api = ApiClient(apiUrl, token)
    /**
     * True only when a non-blank token was stored, which is also the condition init uses to load
     * the profile.
     */
    var signedIn by mutableStateOf(token.isNotBlank())
    var user by mutableStateOf(JsonObject())
    var smsDeadline by mutableLongStateOf(0L)

    var destination by mutableStateOf(Destination(Screen.HOME))
    /**
     * The back stack: go pushes the current destination, back pops it, and signOut empties it.
     */
    private val history = ArrayDeque<Destination>()
    var data by mutableStateOf(JsonObject())
    var loading by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    var teams by mutableStateOf(listOf<JsonObject>())
    var team by mutableStateOf<JsonObject?>(null)
    /**
     * Before loadTeams has matched a team, this falls back to the stored "team_id". A restart can
     * therefore issue requests in the last chosen space right away.
     */
    val teamId: String? get() = team?.let { text(it, "id") } ?: preferences.getString("team_id", null)
    var options by mutableStateOf(JsonObject())
    /**
     * Sent as "type" by materialQuery; changeMaterialType resets the loaded list when it changes.
     */
    var materialType by mutableStateOf("roles")
    /**
     * The last long operation's record: label, path, status, submittedAt and the destination
     * string it belongs to.
     */
    private var receipt by mutableStateOf<JsonObject?>(null)
    /**
     * Holds the episode id and the storyboard ids present before an extraction; afterLoad
     * reconciles it with each new load.
     */
    private var extraction by mutableStateOf<JsonObject?>(null)
    /**
     * The current episode's storyboard rows from the last STORYBOARD load; nextStoryboard reads
     * them.
     */
    private var episodeBoards = listOf<JsonObject>()
    var lastStoryboardId by mutableStateOf("")
    var associating by mutableStateOf(false)
    var extractingReferences by mutableStateOf(false)
    var downloadSummary by mutableStateOf(DownloadSummary())
    val storyboardDownloader by lazy { StoryboardDownloader(getApplication()) }
    var assetDraft by mutableStateOf<JsonObject?>(null)
    /**
     * refreshJob, refreshTarget and refreshAgain let refresh() tell a running load of the same
     * destination apart from a stale one.
     */
    private var refreshJob: Job? = null
    private var refreshTarget: Destination? = null
    private var refreshAgain = false
    private var analysisPoll: Job? = null
    private var downloadPoll: Job? = null

    /**
     * For the sub-states: the space is given explicitly and no project is sent.
     */
    private suspend fun request(team: String, path: String, body: JsonObject?, query: Map<String, String>) =
        withContext(Dispatchers.IO) { api.request(path, team, null, body, query) }
    /**
     * Shared by the sub-states, so any exception they report through it signs the user out.
     */
    private val onAuthError: (Exception) -> Unit = { signOut() }
    /**
     * The last two lambdas store and read a per-space boolean under "uncertain_<space id>", which
     * defaults to false.
     */
    val inspiration = InspirationState(
        viewModelScope,
        ::request,
        onAuthError,
        { team, value -> preferences.edit().putBoolean("uncertain_$team", value).apply() },
        { team -> preferences.getBoolean("uncertain_$team", false) },
    )
    val assetCenter = AssetCenterState(viewModelScope, { team, query -> request(team, "personal/assets", null, query) }, onAuthError)
    val purchase = PurchaseState(viewModelScope, ::request, onAuthError)

    /**
     * Runs only with a stored token. The profile, the space list and the first refresh happen in
     * that order, and a failure stops the later steps and shows in error.
     */
    init {
        if (signedIn) launch {
            user = obj(call("auth/profile"), "user")
            loadTeams()
            refresh()
        }
    }

    /** Runs block in the view model's scope; a failure other than cancellation shows in error. */
    private fun launch(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (failure: Exception) {
            // Rethrowing keeps cancellation working, for example when viewModelScope is cleared.
            if (failure is CancellationException) throw failure
            error = message(failure)
        }
    }

    /**
     * A null or blank message falls back to a fixed retry text.
     */
    private fun message(failure: Exception) = failure.message?.takeIf { it.isNotBlank() } ?: "请求失败，请重试"

    /** A request in the given destination's space and project; 401 and 1006 sign out. */
    suspend fun call(
        path: String,
        body: JsonObject? = null,
        query: Map<String, String> = emptyMap(),
        destination: Destination = this.destination,
        team: String? = teamId,
    ): JsonObject = try {
        // A blank project becomes null, so destinations outside a project send none.
        withContext(Dispatchers.IO) { api.request(path, team, destination.project.ifBlank { null }, body, query) }
    } catch (failure: ApiException) {
        // The failure is rethrown after signing out, so the caller's launch or part still records
        // it.
        if (failure.code in listOf(401, 1006)) signOut()
        throw failure
    }

    internal suspend fun loadGet(target: Destination, path: String, query: Map<String, String>) =
        call(path, query = query, destination = target)

    /** Reads every page that fetch returns, until the pagination total is reached. */
    internal suspend fun loadReferenceMaterials(fetch: suspend (Int, Int) -> JsonObject): JsonObject {
        val list = JsonArray()
        var page = 1
        // Pages of 50 are read until the list reaches the total or a page comes back empty. With a
        // total of 120, pages 1 to 3 are read and the loop stops at 120 rows. A missing total
        // counts as 0, so only one page is read.
        do {
            val result = fetch(page, 50)
            rows(result).forEach(list::add)
            val total = text(obj(result, "pagination"), "total").toIntOrNull() ?: 0
            page++
        } while (rows(result).isNotEmpty() && list.size() < total)
        return JsonObject().apply { add("list", list) }
    }

    fun login(phone: String, code: String) {
        // error is cleared first, and busy is reset in finally even when the login or the space
        // load fails.
        error = null
        busy = true
        launch {
            try {
                phoneLogin(phone, code)
                loadTeams()
            } finally {
                busy = false
            }
        }
    }

    private fun signOut() {
        sessions.clear()
        token = ""
        api = ApiClient(apiUrl, token)
        signedIn = false
        user = JsonObject()
        history.clear()
        destination = Destination(Screen.HOME)
        data = JsonObject()
    }

    fun logout() = signOut()

    /**
     * team becomes null when the stored id is not in the list.
     */
    private suspend fun loadTeams() {
        teams = rows(call("team/list"))
        team = teams.firstOrNull { text(it, "id") == teamId }
    }

    fun reloadTeams() = launch { loadTeams() }

    /**
     * The id is persisted so teamId survives a restart; back() then leaves the space list.
     */
    fun selectTeam(item: JsonObject) {
        team = item
        preferences.edit().putString("team_id", text(item, "id")).apply()
        back()
    }

    /**
     * Project-bound screens keep the current project, and MATERIALS also keeps the episode. Going
     * from EPISODE (p, e) to MATERIALS gives (p, e), to PLAYER gives (p, ""), and to PROFILE gives
     * a bare destination.
     */
    fun go(screen: Screen) = go(
        if (screen in listOf(Screen.PROJECT, Screen.GLOBAL, Screen.MATERIALS, Screen.PLAYER)) {
            Destination(screen, destination.project, if (screen == Screen.MATERIALS) destination.episode else "")
        } else {
            Destination(screen)
        },
    )

    fun go(target: Destination) {
        // Going to the same destination pushes nothing and triggers no reload.
        if (target == destination) return
        history.addLast(destination)
        show(target)
    }

    /**
     * With an empty history, back() lands on HOME.
     */
    fun back() = show(history.removeLastOrNull() ?: Destination(Screen.HOME))

    private fun show(target: Destination) {
        destination = target
        // data and error are cleared before loading, so the previous screen's data never appears
        // on the new one.
        data = JsonObject()
        error = null
        refresh()
    }

    fun clearNotice() {
        notice = null
    }

    /** Loads the current destination's data; a failed part goes into its "…Error" key. */
    fun refresh() {
        // Destination and space are captured now, so navigating during the load cannot change what
        // this load asks for.
        val target = destination
        val space = teamId
        // A load of this destination still running is let finish, then runs once more, so polling
        // faster than the network still moves on; a load of another destination is dropped.
        if (refreshJob?.isActive == true && refreshTarget == target) {
            refreshAgain = true
            return
        }
        // A load of another destination is cancelled. Its result would be dropped anyway by the
        // target check.
        refreshJob?.cancel()
        refreshTarget = target
        refreshAgain = false
        loading = true
        refreshJob = viewModelScope.launch {
            try {
                val loaded = load(target, space)
                if (target == destination) {
                    data = loaded
                    afterLoad(target)
                }
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                if (target == destination) error = message(failure)
            } finally {
                // When the user has moved on, loading is left to the newer refresh that owns it.
                if (target == destination) loading = false
            }
            if (refreshAgain && target == destination) {
                // This coroutine is still active, so refreshJob is cleared first. Otherwise the
                // nested refresh() would see an active job for the same target and only set
                // refreshAgain again.
                refreshJob = null
                refresh()
            }
        }
    }

    /**
     * A failing part is stored as "<key>Error" instead of failing the whole screen. For example,
     * failed "models" become "modelsError".
     */
    private suspend fun part(into: JsonObject, key: String, load: suspend () -> JsonObject) {
        try {
            into.add(key, load())
        } catch (failure: Exception) {
            if (failure is CancellationException) throw failure
            into.addProperty("${key}Error", message(failure))
        }
    }

    /**
     * Project detail plus its episodes under "episodeList"; a failure of either call fails the
     * whole load.
     */
    private suspend fun project(target: Destination): JsonObject {
        val query = mapOf("projectId" to target.project)
        return call("workspace/project/detail", query = query, destination = target).also {
            it.add("episodeList", call("workspace/episodes", query = query, destination = target))
        }
    }

    private suspend fun load(target: Destination, space: String?): JsonObject = when (target.screen) {
        Screen.TEAMS -> call("team/list", destination = target).also { teams = rows(it) }
        // Uses the space captured when refresh() started, then also loads the shared options.
        Screen.PROJECTS -> call("workspace/project/list", destination = target, team = space).also { loadOptions(target) }
        Screen.PROJECT, Screen.PLAYER -> project(target)
        Screen.GLOBAL -> project(target).also { result ->
            part(result, "projectModels") { call("models", destination = target) }
            loadOptions(target)
        }
        Screen.EPISODE -> call("workspace/episodes/detail", query = mapOf("episodeId" to target.episode), destination = target).also { result ->
            part(result, "storyboards") { call("workspace/storyboards", query = mapOf("episodeId" to target.episode), destination = target) }
        }
        Screen.MATERIALS -> {
            // Reloads as many rows as are already shown, but at least 20. With 45 rows and a
            // pagination key, pageSize is 45; after show() or changeMaterialType has cleared data,
            // it is 20.
            val loaded = rows(data).size.takeIf { data.has("pagination") } ?: 0
            val page = loadGet(target, "workspace/materials", materialQuery(target) + mapOf("page" to "1", "pageSize" to "${maxOf(20, loaded)}"))
            val list = JsonArray()
            // coroutineScope waits for any child coroutines refreshRows starts before the list is
            // assembled.
            coroutineScope { refreshRows(this, page, target, space.orEmpty()).forEach(list::add) }
            page.apply { add("list", list) }
        }
        Screen.MATERIAL -> call("workspace/materials/detail", query = mapOf("materialId" to target.item), destination = target).also { result ->
            part(result, "models") { call("models", query = mapOf("type" to "image"), destination = target) }
        }
        Screen.STORYBOARD -> {
            val ids = mapOf("episodeId" to target.episode, "storyboardId" to target.item)
            call("workspace/storyboards/detail", query = ids, destination = target).also { result ->
                part(result, "models") { call("models", query = mapOf("type" to "video"), destination = target) }
                part(result, "availableMaterials") { loadMaterials(target, mapOf("episodeId" to target.episode)) }
                // This call is not wrapped in part, so its failure fails the whole storyboard
                // load.
                episodeBoards = rows(call("workspace/storyboards", query = mapOf("episodeId" to target.episode), destination = target))
                // The storyboard with the highest numeric index is taken as the last one. A row
                // whose index is not a number counts as Int.MAX_VALUE, so with indexes "1", "3"
                // and "" the blank one wins.
                lastStoryboardId = episodeBoards.filter { text(it, "id").isNotBlank() }
                    .maxByOrNull { text(it, "index").toIntOrNull() ?: Int.MAX_VALUE }?.let { text(it, "id") }.orEmpty()
            }
        }
        Screen.PROFILE -> JsonObject().also { result ->
            user = obj(call("auth/profile", destination = target), "user")
            part(result, "points") { call("personal/points", destination = target) }
        }
        Screen.DEVICES -> call("auth/devices", destination = target)
        else -> JsonObject()
    }

    private suspend fun loadOptions(target: Destination) {
        options = call("workspace/options", destination = target)
    }

    /**
     * Type "roles" and episode e1 give {type=roles, episodeId=e1}; a blank episode leaves
     * episodeId out.
     */
    private fun materialQuery(target: Destination) =
        mapOf("type" to materialType) + if (target.episode.isBlank()) emptyMap() else mapOf("episodeId" to target.episode)

    /** Follows long work that the loaded data shows: analysis, extraction and downloads. */
    private fun afterLoad(target: Destination) {
        // A receipt changes only for its own screen: an analyze receipt on PROJECT or GLOBAL, and
        // an extract receipt on EPISODE.
        extraction = extraction?.let { reconcileStoryboardExtraction(it, data) }
        receipt = receipt?.let { record ->
            val status = when {
                text(record, "path") == "workspace/project/analyze" && target.screen in listOf(Screen.PROJECT, Screen.GLOBAL) ->
                    episodeAnalysisStatus(data).takeIf { it != "pending" }
                text(record, "path") == "workspace/storyboards/extract" && target.screen == Screen.EPISODE ->
                    "completed".takeIf { text(extraction, "status") in listOf("completed", "results_available") }
                else -> null
            }
            // A changed copy is assigned instead of mutating the record, so the state write is a
            // new value.
            if (status == null) record else record.deepCopy().apply { addProperty("status", status) }
        }
        val analysing = target.screen in listOf(Screen.PROJECT, Screen.GLOBAL) && analysisNeedsRefresh(data)
        // The analysis poll is started at most once and is cancelled as soon as the data no longer
        // needs it.
        if (!analysing) analysisPoll = analysisPoll?.let { it.cancel(); null }
        else if (analysisPoll?.isActive != true) analysisPoll = viewModelScope.launch { pollAnalysisStatus(this@WorkspaceViewModel) }
        if (target.screen == Screen.EPISODE) refreshStoryboardDownloads()
    }

    /** Re-reads the project so the analysis status moves on; a failure is kept as a quiet note. */
    fun refreshAnalysisStatus() {
        val target = destination
        if (target.screen !in listOf(Screen.PROJECT, Screen.GLOBAL)) return
        viewModelScope.launch {
            try {
                val fresh = project(target)
                if (target != destination) return@launch
                // project() does not load projectModels, so those keys (and "projectModelsError")
                // are carried over from the current data.
                data.entrySet().filter { it.key.startsWith("projectModels") }.forEach { fresh.add(it.key, it.value) }
                data = fresh
                afterLoad(target)
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                // The failure goes into a copy of data under "analysisRefreshError" rather than
                // into error, so the screen stays as it is.
                if (target == destination) data = data.deepCopy().apply { addProperty("analysisRefreshError", "解析状态刷新失败：${message(failure)}") }
            }
        }
    }

    /** Posts a change in the destination's space and project, then refreshes and calls after. */
    fun action(path: String, body: JsonObject, after: ((JsonObject) -> Unit)? = null) {
        // Destination and space are captured before the post, so the request and its receipt
        // belong to where the action started.
        val target = destination
        val space = teamId
        val label = operationLabel(path)
        busy = true
        error = null
        // Only paths that operationLabel names get a receipt; other actions leave the current
        // receipt untouched.
        if (label != null) {
            receipt = json("label" to label, "path" to path, "status" to "submitting", "submittedAt" to System.currentTimeMillis().toString(), "destination" to target.toString())
        }
        if (path == "workspace/storyboards/extract") {
            // Records which storyboard ids existed before extraction, so later loads can tell the
            // new ones apart.
            extraction = json("status" to "unknown", "episodeId" to target.episode, "beforeStoryboardIds" to rows(obj(data, "storyboards")).map { text(it, "id") })
        }
        viewModelScope.launch {
            try {
                val result = call(path, body, destination = target, team = space)
                // The server's status is used, or "pending" if it sent none, and versionId and
                // taskId are copied when present.
                receipt = receipt?.takeIf { label != null }?.deepCopy()?.apply {
                    addProperty("status", text(result, "status").ifBlank { "pending" })
                    listOf("versionId", "taskId").forEach { key -> result.get(key)?.let { add(key, it) } }
                }
                // refresh() only starts a job, so after runs with the post's result before the
                // reload has finished.
                refresh()
                after?.invoke(result)
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                error = message(failure)
                // A failed post marks the receipt "unknown" and drops the extraction snapshot.
                if (label != null) receipt = receipt?.deepCopy()?.apply { addProperty("status", "unknown") }
                if (path == "workspace/storyboards/extract") extraction = null
            } finally {
                busy = false
            }
        }
    }

    /** The running or last long operation of this destination, merged with its data's versions. */
    fun currentTask(): JsonObject? = taskDisplay(receipt?.takeIf { text(it, "destination") == destination.toString() }, data)

    fun taskDismissHandler() {
        // A finished receipt is removed; otherwise dismissing reloads the screen to pick up its
        // latest status.
        if (text(currentTask(), "status") in listOf("completed", "failed")) receipt = null else refresh()
    }

    /**
     * True while an extraction on this episode has been submitted but is not yet confirmed by a
     * load.
     */
    fun storyboardExtractionNeedsRefresh() = destination.screen == Screen.EPISODE &&
        text(extraction, "episodeId") == destination.episode && text(extraction, "status") == "unknown"

    fun materialTask(entry: JsonObject) =
        materialProductionTask(entry, receipt?.takeIf { text(it, "destination") == Destination(Screen.MATERIAL, destination.project, destination.episode, text(entry, "id")).toString() })

    fun changeMaterialType(type: String) {
        materialType = type
        // Clearing data also resets the next load's pageSize to 20.
        data = JsonObject()
        refresh()
    }

    fun moreMaterials() {
        val target = destination
        val loaded = rows(data)
        launch {
            // The page number comes from the rows shown, in pages of 20. With 40 rows it asks for
            // page 3, and with 45 rows also page 3.
            val page = loadGet(target, "workspace/materials", materialQuery(target) + mapOf("page" to "${loaded.size / 20 + 1}", "pageSize" to "20"))
            if (target != destination) return@launch
            val list = JsonArray()
            (loaded + rows(page)).distinctBy { text(it, "id") }.forEach(list::add)
            data = page.apply { add("list", list) }
        }
    }

    fun openCreatedProject(project: JsonObject) = go(Destination(Screen.PROJECT, text(project, "id")))

    fun upload(uri: Uri, kind: String, onUploaded: (String) -> Unit) {
        val target = destination
        // The space is captured now; the upload itself runs on the IO dispatcher, and busy resets
        // even on failure.
        val space = teamId.orEmpty()
        busy = true
        launch {
            try {
                notifyUploaded(onUploaded, withContext(Dispatchers.IO) { uploadResult(uri, kind, space, target) })
            } finally {
                busy = false
            }
        }
    }

    suspend fun exportMedia(url: String, name: String, type: String): JsonObject =
        call("personal/assets/export-media", json("url" to url, "name" to name, "type" to type))

    fun reuseAsset(asset: JsonObject) {
        // The draft stays set until the inspiration screen calls consumeAssetDraft.
        assetDraft = asset
        go(Screen.HOME)
    }

    fun consumeAssetDraft() {
        assetDraft = null
    }

    fun nextStoryboard() = launch {
        // Uses the storyboards from the last STORYBOARD load; when there is no next one, a notice
        // is shown instead of navigating.
        val next = nextStoryboardInEpisode(episodeBoards, destination.item)
        if (next == null) notice = "已到本集最后一个分镜"
        else go(Destination(Screen.STORYBOARD, destination.project, destination.episode, text(next, "id")))
    }

    fun associateStoryboardMaterials(prompt: String, onLoaded: (JsonObject) -> Unit) {
        val target = destination
        associating = true
        launch {
            try {
                val result = call("workspace/storyboards/mention-materials", json("episodeId" to target.episode, "storyboardId" to target.item, "prompt" to prompt), destination = target)
                // The result is handed over only if the user is still on the same storyboard;
                // associating resets either way.
                if (target == destination) onLoaded(result)
            } finally {
                associating = false
            }
        }
    }

    /**
     * Failures of the extraction and the bulk download end up in error through launch.
     */
    fun extractStoryboardMaterials(onLoaded: (JsonObject) -> Unit) = launch { extractReferences(destination, onLoaded) }

    fun downloadAllStoryboards() = launch { downloadStoryboards(destination) }

    fun refreshStoryboardDownloads() {
        val episode = destination.episode
        // The summary is read for the current episode, and the poll keeps running only while
        // downloads are active.
        downloadSummary = storyboardDownloader.summary(episode)
        if (downloadSummary.active == 0) downloadPoll = downloadPoll?.let { it.cancel(); null }
        else if (downloadPoll?.isActive != true) downloadPoll = viewModelScope.launch { pollStoryboardDownloads(this@WorkspaceViewModel) }
    }
}

/** Sends the login SMS code once the captcha stand-in has validated the user. */
class LoginCaptchaListener(private val vm: WorkspaceViewModel, private val phone: MutableState<String>) : CaptchaListener {
    override fun onValidate(validate: String) {
        vm.viewModelScope.launch {
            try {
                // The validate value is sent along with the phone for the "login" purpose. A
                // failure gets its own fallback text in error.
                vm.sendCode(phone.value, "login", validate)
            } catch (failure: Exception) {
                if (failure is CancellationException) throw failure
                vm.error = failure.message?.takeIf { it.isNotBlank() } ?: "验证码发送失败，请重试"
            }
        }
    }
}
