/*
 * Renders the workspace UI by switching on vm.destination.screen to a per-screen composable and
 * wiring each callback to WorkspaceViewModel navigation, actions, uploads or local dialog state.
 * State held here (the active form, the video and model dialogs, the material picker, the preview
 * URL and the storyboard video draft) drives overlays that are drawn after the screen content. Two
 * polling effects call vm.refresh while background work is pending, but only while the lifecycle
 * is at least STARTED. An upload first stores an action path and base payload in pendingUpload,
 * then opens the document picker; the picker result uploads the file and sends that action with
 * the returned URL. The edit and confirm helpers put a NativeForm into form, and submitting it
 * runs vm.action.
 */
package com.cymedor.android

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.JsonObject
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Reads vm state on every recomposition, so the screen follows destination and data changes; the
 * remembered state below survives recomposition but is not keyed on destination.
 */
@Composable
fun WorkspaceScreens(vm: WorkspaceViewModel) {
    // Only one form dialog can be open at a time; edit, confirm and the inline NativeForm builders
    // replace it, and FormDialog's dismiss sets it back to null.
    val form = remember { mutableStateOf<NativeForm?>(null) }
    val destination = vm.destination
    val data = vm.data
    // A null current task gives a null status, and null is not in the list, so generating is false
    // when there is no task.
    val generating = vm.currentTask()?.let { text(it, "status") } in listOf("submitting", "pending", "processing")
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // True while background work shown on the current screen is still running.
    val pending = (
        destination.screen == Screen.MATERIALS && rows(data).any {
        // Material rows whose task status is "unknown" also keep polling going, as do pending and
        // processing ones.
        text(vm.materialTask(it), "status") in listOf("pending", "processing", "unknown")
    }) || (destination.screen in listOf(Screen.GLOBAL, Screen.PROJECT) && analysisNeedsRefresh(data)) || (
        destination.screen in listOf(Screen.MATERIAL, Screen.STORYBOARD) && (
            generationInProgress(data) ||
            vm.currentTask()?.let { text(it, "status") } in listOf("pending", "processing", "unknown")
        )
    ) || (
        destination.screen == Screen.EPISODE && (
            vm.storyboardExtractionNeedsRefresh() ||
            rows(obj(data, "storyboards")).any { text(obj(it, "video"), "status") in listOf("pending", "processing") }
        )
    )
    // Keyed on pending, so when pending turns false this effect restarts and skips the loop, which
    // ends polling. repeatOnLifecycle cancels the loop when the lifecycle drops below STARTED and
    // starts it again on return, so the first refresh comes 3 seconds after each start.
    LaunchedEffect(destination, lifecycle, pending) {
        if (pending) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (isActive) {
                    delay(3000)
                    vm.refresh()
                }
            }
        }
    }
    // This separate 2-second loop runs only on EPISODE and stops as soon as storyboard extraction
    // no longer needs a refresh. A new storyboards object restarts it. It can run alongside the
    // 3-second loop, because pending also covers extraction.
    LaunchedEffect(destination, lifecycle, obj(data, "storyboards")) {
        if (destination.screen == Screen.EPISODE) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (isActive) {
                    delay(2_000)
                    if (!vm.storyboardExtractionNeedsRefresh()) {
                        break
                    }
                    vm.refresh()
                }
            }
        }
    }
    // The download starts only from the grant callback, so a denied permission does nothing.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) vm.downloadAllStoryboards()
    }
    // Only null versus non-null matters here: any value opens SelectDialog, and its contents are
    // never read.
    val selectMaterial = remember { mutableStateOf<JsonObject?>(null) }
    val videoDialogUrl = remember { mutableStateOf<String?>(null) }
    val modelDialog = remember { mutableStateOf(false) }
    val videoDialog = remember { mutableStateOf(false) }
    // Becomes true once the user changes the prompt or the references. After that, the
    // availableMaterials effect no longer overwrites the draft. Nothing in this function sets it
    // back to false.
    val videoDraftEdited = remember { mutableStateOf(false) }
    // Reference objects for the storyboard video. An entry with a blank materialId is a manual
    // reference that is not tied to a library material.
    val selectedVideoReferences = remember { mutableStateOf(storyboardInitialReferences(data)) }
    // The saved draft prompt wins, and the storyboard's videoPrompt is used only when the draft
    // prompt is blank.
    val videoPromptDraft = remember {
        mutableStateOf(text(obj(data, "videoDraft"), "prompt").ifBlank { text(data, "videoPrompt") })
    }
    // Material ids taken from the references, with blank ids dropped. Every place that changes the
    // references recomputes this list so the two stay in step.
    val selectedVideoMaterials = remember {
        mutableStateOf(
            selectedVideoReferences.value.map { text(it, "materialId") }.filter(String::isNotBlank),
        )
    }
    // When the available materials change, the references are reset from the data. This happens
    // only on STORYBOARD and only until the user has edited the draft, so manual choices are not
    // lost.
    LaunchedEffect(obj(data, "availableMaterials")) {
        if (videoDraftEdited.value || destination.screen != Screen.STORYBOARD) return@LaunchedEffect
        selectedVideoReferences.value = storyboardInitialReferences(data)
        selectedVideoMaterials.value =
            selectedVideoReferences.value.map { text(it, "materialId") }.filter(String::isNotBlank)
    }
    // Holds the action path and base payload for the next upload. It must be set before
    // uploader.launch, because the picker result only knows the chosen uri.
    val pendingUpload = remember { mutableStateOf<Pair<String, JsonObject>?>(null) }
    val uploader = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val target = pendingUpload.value
        // If the picker is cancelled, uri is null and nothing is uploaded.
        if (uri != null && target != null) {
            // For example, "workspace/episodes/upload-video" uploads with scope "episodes-video",
            // while "workspace/materials/update" and "auth/profile/update" use "common".
            val scope = if (target.first.contains("episodes/upload-video")) {
                "episodes-video"
            } else {
                "common"
            }
            vm.upload(uri, scope) { url ->
                val payload = target.second.deepCopy()
                // The profile path is checked first, so it gets "avatar".
                // "workspace/episodes/upload-video" contains "video" and gets "videoUrl".
                // "workspace/materials/update" falls through to "imageUrl".
                val key = when {
                    target.first == "auth/profile/update" -> "avatar"
                    target.first.contains("video") -> "videoUrl"
                    else -> "imageUrl"
                }
                payload.addProperty(key, url)
                vm.action(target.first, payload)
            }
        }
    }
    val scriptUploader = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Script files only upload and then refresh; no action is sent with the URL.
            vm.upload(uri, "scripts") { vm.refresh() }
        }
    }

    // Screens with their own composable return from this when. Every other screen falls through to
    // the generic Column in the else branch.
    when (destination.screen) {
        Screen.HOME -> InspirationScreen(
            vm.inspiration,
            vm.teamId ?: "",
            vm.team?.let { text(it, "name") } ?: "",
            vm.busy,
            vm.error,
            { vm.go(Screen.TEAMS) },
            vm::upload,
            vm.assetDraft,
            vm::consumeAssetDraft,
            vm::exportMedia,
        )

        Screen.PURCHASE -> PurchaseScreen(
            vm.purchase,
            vm.teamId ?: "",
            vm.team?.let { text(it, "name") } ?: "",
            destination.item,
        ) { vm.go(Screen.TEAMS) }

        Screen.ASSETS -> AssetCenterScreen(
            vm.assetCenter,
            vm.teamId ?: "",
            vm.team?.let { text(it, "name") } ?: "",
            { vm.go(Screen.TEAMS) },
            vm::reuseAsset,
            vm::exportMedia,
        )

        Screen.PROJECTS -> ProjectBrowser(
            destination.screen.title,
            vm.team?.let { text(it, "name") } ?: "",
            rows(data),
            vm.team != null,
            vm.busy,
            {
                // projectType "solo" is added to the submitted values after the user fills the
                // form, so it always overrides any field with that name. The list refreshes after
                // the create action completes.
                form.value = NativeForm(
                    "新建项目",
                    listOf(FormField("name", "项目名称")) + projectOptions(vm),
                    { values ->
                        vm.action("workspace/project/create", values.apply { addProperty("projectType", "solo") }) {
                            vm.refresh()
                        }
                    },
                )
            },
            { vm.go(Screen.TEAMS) },
        ) { vm.go(Destination(Screen.PROJECT, it)) }

        Screen.MATERIALS -> MaterialLibrary(
            data,
            vm.materialType,
            vm.busy,
            vm::changeMaterialType,
            {
                // The fixed source and the current materialType are merged into the form values on
                // submit by edit.
                edit(
                    vm,
                    form,
                    "创建素材",
                    "workspace/materials/create",
                    listOf(
                        FormField("name", "名称"),
                        FormField("version", "版本名称", "初始版本"),
                        FormField("description", "描述", "", true),
                    ),
                    json("source" to "manual_prompt", "type" to vm.materialType),
                )
            },
            { vm.go(Destination(Screen.MATERIAL, destination.project, destination.episode, it)) },
            vm::moreMaterials,
            vm::materialTask,
        )

        // The selected-materials count comes from the local draft, not from data, so it reflects
        // picks that have not been submitted yet.
        Screen.STORYBOARD -> StoryboardWorkspace(
            data,
            selectedVideoMaterials.value.size,
            vm.busy,
            { selectMaterial.value = json("kind" to "materials") },
            { videoDialog.value = true },
            { videoDialogUrl.value = it },
            {
                // The chosen version becomes the storyboard's main variant, always under the name
                // "主版本".
                vm.action(
                    "workspace/storyboards/set-variant",
                    json(
                        "episodeId" to destination.episode,
                        "storyboardId" to destination.item,
                        "versionId" to it,
                        "name" to "主版本",
                        "isMain" to true,
                    ),
                )
            },
            generating,
            vm.error,
            vm::refresh,
            vm.currentTask()?.let { text(it, "status") } in listOf("pending", "processing", "completed"),
            vm.lastStoryboardId == destination.item,
            vm::nextStoryboard,
        )

        Screen.PROJECT -> ProjectWorkspace(
            data,
            vm.busy,
            { vm.go(it) },
        ) { vm.go(Destination(Screen.EPISODE, destination.project, it)) }

        Screen.EPISODE -> EpisodeWorkspace(
            data,
            vm.busy,
            vm.error,
            vm::refresh,
            { vm.go(Destination(Screen.STORYBOARD, destination.project, destination.episode, it)) },
            { action ->
                val payload = json("episodeId" to destination.episode)
                // An action string that matches no branch is ignored.
                when (action) {
                    "extractBoards" -> confirm(vm, form, "提取分镜", "workspace/storyboards/extract", payload)
                    "upload" -> {
                        // The episode id payload goes through the uploader, and the URL comes back
                        // under "videoUrl" because the path contains "video".
                        pendingUpload.value = "workspace/episodes/upload-video" to payload
                        uploader.launch(arrayOf("video/*"))
                    }
                    "edit" -> edit(
                        vm,
                        form,
                        "编辑剧本",
                        "workspace/episodes/update",
                        listOf(
                            FormField("title", "标题", text(data, "title")),
                            FormField("content", "内容", text(data, "content"), true),
                        ),
                        payload,
                    )
                    "downloadBoards" -> {
                        // Below API 29, WRITE_EXTERNAL_STORAGE is requested first and the download
                        // starts from the permission callback; on API 29 and later it starts at
                        // once.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            permissionLauncher.launch("android.permission.WRITE_EXTERNAL_STORAGE")
                        } else {
                            vm.downloadAllStoryboards()
                        }
                    }
                    "materials" -> vm.go(Screen.MATERIALS)
                    "extractMaterials" -> confirm(
                        vm,
                        form,
                        "提取素材",
                        "workspace/materials/extract-episode",
                        payload,
                    )
                }
            },
            vm.downloadSummary,
        )

        Screen.GLOBAL -> ProjectSetup(
            data,
            vm.busy,
            { vm.go(it) },
            {
                // Accepts plain text, PDF and Word .docx scripts.
                scriptUploader.launch(
                    arrayOf(
                        "text/plain",
                        "application/pdf",
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    ),
                )
            },
            { confirm(vm, form, "解析剧本", "workspace/project/analyze") },
            { section ->
                if (section == "models") {
                    modelDialog.value = true
                } else {
                    // Any section other than "basic" and "visual" edits only the global prompt.
                    val fields = when (section) {
                        "basic" -> listOf(
                            FormField("name", "项目名称", text(data, "name")),
                            FormField("description", "简介", text(data, "description"), true, false),
                        )
                        "visual" -> projectOptions(vm, data)
                        else -> listOf(
                            FormField("globalPrompt", "全局提示词", text(data, "globalPrompt"), true, false),
                        )
                    }
                    // Titles follow the same section mapping as the fields above, so both fall
                    // back to the global prompt together.
                    val title = when (section) {
                        "basic" -> "基本信息"
                        "visual" -> "画面设定"
                        else -> "全局提示词"
                    }
                    edit(vm, form, title, "workspace/project/update", fields)
                }
            },
            rows(vm.options, "styles").firstOrNull {
                text(it, "id").ifBlank { text(it, "value") } == text(data, "styleId")
            }?.let { text(it, "label") } ?: "",
        )

        Screen.MATERIAL -> MaterialDetail(
            data,
            vm.busy,
            { videoDialog.value = true },
            {
                // A material image upload sends "workspace/materials/update" with the returned URL
                // under "imageUrl".
                pendingUpload.value = "workspace/materials/update" to json("materialId" to destination.item)
                uploader.launch(arrayOf("image/*"))
            },
            {
                vm.action(
                    "workspace/materials/set-variant",
                    json(
                        "materialId" to destination.item,
                        "versionId" to it,
                        "name" to "主版本",
                        "isMain" to true,
                    ),
                )
            },
            generating,
        )

        else -> Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // PROFILE, GLOBAL and PLAYER draw their own headers, so they get no PageTitle.
            if (destination.screen !in listOf(Screen.PROFILE, Screen.GLOBAL, Screen.PLAYER)) {
                val pageTitle = if (destination.screen == Screen.HOME) {
                    "让短剧制作，从灵感进入流程"
                } else {
                    destination.screen.title
                }
                PageTitle(pageTitle, vm.team?.let { text(it, "name") } ?: "")
            }
            // Entries mapped to Unit render only the page title and the trailing spacer.
            when (destination.screen) {
                Screen.HOME, Screen.ASSETS, Screen.PURCHASE -> Unit
                Screen.PROJECTS -> Unit
                Screen.TEAMS -> {
                    vm.teams.forEach { item ->
                        SurfaceCard(Modifier.clickable { vm.selectTeam(item) }) {
                            Text(text(item, "name"))
                            Text("进入空间", color = brand)
                        }
                    }
                    ActionButton("创建工作空间") {
                        form.value = NativeForm(
                            "创建工作空间",
                            listOf(
                                FormField("name", "空间名称"),
                                FormField("description", "空间简介", "", false, false),
                            ),
                            { values ->
                                vm.action("team/create", values) { vm.reloadTeams() }
                            },
                        )
                    }
                }

                Screen.PROFILE -> ProfileContent(
                    vm.user,
                    vm.team?.let { text(it, "name") } ?: "",
                    vm.busy,
                    obj(data, "points"),
                    text(data, "pointsError").takeIf(String::isNotBlank),
                    vm.loading,
                ) { action ->
                    when (action) {
                        "refreshPoints" -> vm.refresh()
                        "recharge" -> vm.go(Destination(Screen.PURCHASE, item = "points"))
                        "membership" -> vm.go(Destination(Screen.PURCHASE, item = "plan"))
                        "nickname" -> edit(
                            vm,
                            form,
                            "修改昵称",
                            "auth/profile/update",
                            listOf(FormField("nickname", "昵称", text(vm.user, "nickname"))),
                        )
                        "avatar" -> {
                            // An empty payload is enough here: the upload callback adds the URL
                            // under "avatar" for this path.
                            pendingUpload.value = "auth/profile/update" to JsonObject()
                            uploader.launch(arrayOf("image/*"))
                        }
                        "space" -> vm.go(Screen.TEAMS)
                        "devices" -> vm.go(Screen.DEVICES)
                        "logout" -> {
                            // A form with no fields acts as a confirmation dialog; logout runs
                            // only when it is confirmed.
                            form.value = NativeForm(
                                "退出登录",
                                emptyList(),
                                { vm.logout() },
                                "确认退出当前账号？",
                                "退出",
                            )
                        }
                    }
                }

                Screen.DEVICES -> rows(data, "devices").forEach { item ->
                    SurfaceCard {
                        Text(text(item, "deviceName"))
                        // The current device shows a label instead of its last-seen time and has
                        // no remove button, so it cannot be removed from this list.
                        Text(if (flag(item, "current")) "当前设备" else text(item, "lastSeenAt"), color = muted)
                        if (!flag(item, "current")) {
                            SecondaryButton("移除设备") {
                                // The device row's id is sent as the sessionId of the session to
                                // end.
                                confirm(vm, form, "移除设备", "auth/device-kick", json("sessionId" to text(item, "id")))
                            }
                        }
                    }
                }

                Screen.PROJECT, Screen.GLOBAL -> Unit
                Screen.EPISODE -> Unit
                Screen.MATERIALS -> Unit
                Screen.PLAYER -> {
                    ProjectHeader(data, destination.screen) { vm.go(it) }
                    val episodes = rows(obj(data, "episodeList"))
                    // The empty state is shown in place of the list, and forEach then draws
                    // nothing for an empty list.
                    if (episodes.isEmpty()) {
                        EmptyState("暂无剧集", "请先在设定中上传并解析剧本")
                    }
                    episodes.forEach { episode ->
                        SurfaceCard {
                            Text("第 ${text(episode, "index")} 集 · ${text(episode, "title")}")
                            StatusBadge(text(episode, "status"))
                            val playable = text(episode, "videoUrl")
                            // Episodes without a videoUrl show a note instead of a player.
                            if (playable.isBlank()) {
                                Text(
                                    text = "暂未上传成片",
                                    color = muted,
                                )
                            } else {
                                NativePlayer(playable)
                            }
                        }
                    }
                }

                Screen.MATERIAL, Screen.STORYBOARD -> Unit
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // Overlays are composed after the screen so that they draw on top of it. Clearing the URL
    // closes the preview.
    videoDialogUrl.value?.let { url ->
        VideoPreviewDialog(url, "分镜 ${text(data, "index")}") { videoDialogUrl.value = null }
    }
    if (videoDialog.value) {
        // On MATERIAL the prompt comes from the material data. On other screens it comes from the
        // local draft. The reference, association, extraction and draft-change callbacks are
        // passed only on STORYBOARD and are null elsewhere.
        GenerationDialog(
            rows(obj(data, "models")),
            if (destination.screen == Screen.MATERIAL) text(data, "prompt") else videoPromptDraft.value,
            rows(obj(data, "availableMaterials")).filter { text(it, "id") in selectedVideoMaterials.value },
            rows(obj(data, "availableMaterials")),
            vm.busy,
            vm.error,
            vm::upload,
            { videoDialog.value = false },
            if (destination.screen == Screen.STORYBOARD) selectedVideoReferences.value else null,
            vm.associating,
            if (destination.screen == Screen.STORYBOARD) {
                { prompt, callback -> vm.associateStoryboardMaterials(prompt, callback) }
            } else {
                null
            },
            vm.extractingReferences,
            if (destination.screen == Screen.STORYBOARD) {
                { callback -> vm.extractStoryboardMaterials(callback) }
            } else {
                null
            },
            if (destination.screen == Screen.STORYBOARD) {
                { prompt, refs ->
                    if (prompt != videoPromptDraft.value || refs != selectedVideoReferences.value) {
                        videoDraftEdited.value = true
                    }
                    videoPromptDraft.value = prompt
                    selectedVideoReferences.value = refs
                    selectedVideoMaterials.value = refs.map { text(it, "materialId") }.filter(String::isNotBlank)
                }
            } else {
                null
            },
        ) { payload ->
            payload.addProperty(
                if (destination.screen == Screen.MATERIAL) "materialId" else "storyboardId",
                destination.item,
            )
            // Storyboard generation also needs the episode id. Material generation instead drops
            // materialIds, so references picked in the dialog are not sent.
            if (destination.screen == Screen.STORYBOARD) {
                payload.addProperty("episodeId", destination.episode)
            } else {
                payload.remove("materialIds")
            }
            vm.action(
                if (destination.screen == Screen.MATERIAL) {
                    "workspace/materials/generate"
                } else {
                    "workspace/storyboards/generate-video"
                },
                payload,
            )
        }
    }
    // Model settings are saved as the project's model-config action; the dialog closes itself
    // through its dismiss callback.
    if (modelDialog.value) {
        ProjectModelsDialog(data, vm.busy, { modelDialog.value = false }) {
            vm.action("workspace/project/model-config", it)
        }
    }
    // The same dismiss callback clears form, whether the user cancels or the submit path closes
    // the dialog.
    form.value?.let {
        FormDialog(it, vm.busy) { form.value = null }
    }
    if (selectMaterial.value != null) {
        SelectDialog(
            "参考素材",
            rows(obj(data, "availableMaterials")),
            selectedVideoMaterials.value,
            dismiss = { selectMaterial.value = null },
        ) { ids ->
            videoDraftEdited.value = true
            selectedVideoMaterials.value = ids
            // Manual references have no materialId, so the picker cannot show them; they are kept
            // unchanged in front of the picked ones.
            val manual = selectedVideoReferences.value.filter { text(it, "materialId").isBlank() }
            // Picked materials keep their existing reference when one exists, or else get a new
            // one from materialReference; mapNotNull drops any null. For example, with references
            // [manual M, {materialId:"a"}] and ids ["a","b"], the result is [M, existing "a",
            // materialReference(b)].
            val picked = rows(obj(data, "availableMaterials")).filter { text(it, "id") in ids }.mapNotNull { material ->
                selectedVideoReferences.value.firstOrNull {
                    text(it, "materialId") == text(material, "id")
                } ?: materialReference(material)
            }
            selectedVideoReferences.value = manual + picked
        }
    }
}

/**
 * Builds dropdown fields for style and ratio from vm.options. A style's value is its id, or its
 * value when the id is blank; a ratio uses its value. The default is data's current value, or the
 * first option when that is blank. A key with no options adds no field, so the list can be empty.
 */
fun projectOptions(vm: WorkspaceViewModel, data: JsonObject = JsonObject()): List<FormField> = buildList {
    listOf("styleId" to "styles", "ratio" to "ratio").forEach { (name, key) ->
        val options = rows(vm.options, key).map { row ->
            val value = if (name == "styleId") text(row, "id").ifBlank { text(row, "value") } else text(row, "value")
            value to text(row, "label")
        }
        if (options.isNotEmpty()) {
            val label = mapOf(
                "styleId" to "画面风格",
                "ratio" to "画面比例",
                "projectType" to "项目类型",
            ).getValue(name)
            add(FormField(name, label, text(data, name).ifBlank { options.first().first }, choices = options))
        }
    }
}

/**
 * Opens a form whose submit merges extra into the user's values before sending action. Gson's add
 * replaces a key that is already there, so extra wins over a form field with the same name.
 */
private fun edit(
    vm: WorkspaceViewModel,
    state: MutableState<NativeForm?>,
    title: String,
    action: String,
    fields: List<FormField>,
    extra: JsonObject = JsonObject(),
) {
    state.value = NativeForm(title, fields, { values ->
        extra.entrySet().forEach { values.add(it.key, it.value) }
        vm.action(action, values)
    })
}

/**
 * Opens a confirmation with no fields. On confirm it sends extra as the payload and passes after
 * to vm.action as the callback, which is null by default.
 */
private fun confirm(
    vm: WorkspaceViewModel,
    state: MutableState<NativeForm?>,
    title: String,
    action: String,
    extra: JsonObject = JsonObject(),
    after: ((JsonObject) -> Unit)? = null,
) {
    state.value = NativeForm(
        title,
        emptyList(),
        { vm.action(action, extra, after) },
        "确认执行此操作？",
        "确认",
    )
}
