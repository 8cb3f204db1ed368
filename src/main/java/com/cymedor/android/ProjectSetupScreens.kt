/*
 * Builds the Compose screens for project setup, the project's material library, a single
 * material's detail and the project model picker, all reading from raw Gson JsonObject data. Each
 * screen keeps only UI state such as the selected tab, the search query or the pending model
 * choices, and hands every change back through callbacks like onEdit, onMore or submit.
 * projectModelsReady is shared by the setup screen, the model summary card and the dialog's
 * validity check, so all three judge model configuration by the same rule.
 */
package com.cymedor.android

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@Composable
fun ProjectSetup(
    project: JsonObject,
    busy: Boolean,
    onTab: (Screen) -> Unit,
    onUpload: () -> Unit,
    onAnalyze: () -> Unit,
    onEdit: (String) -> Unit,
    styleName: String = ""
) {
    // Keying rememberSaveable on the project id resets the tab when another project is shown. For
    // example, a project with a blank scriptId opens on "script", and one with a scriptId opens on
    // "settings".
    var tab by rememberSaveable(text(project, "id")) { mutableStateOf(if (text(project, "scriptId").isBlank()) "script" else "settings") }
    val projectModelsReady = projectModelsReady(project)
    val script = obj(project, "script")
    // A script counts as present if either the project's scriptId or the nested script object's id
    // is non-blank, so either source alone enables the script-dependent UI.
    val hasScript = text(project, "scriptId").isNotBlank() || text(script, "id").isNotBlank()
    val analysisState = episodeAnalysisStatus(project)
    val analyzing = analysisState == "processing"
    // "finished" means analysis has reached a terminal state, whether it succeeded or failed.
    // "processing" is the only state treated as running.
    val finished = analysisState in listOf("completed", "failed")
    val episodes = rows(obj(project, "episodeList"))
    // The completed and failed counts are taken from each episode's own status, separately from
    // the project-level analysis state.
    val completed = episodes.count { text(it, "status") == "completed" }
    val failed = episodes.count { text(it, "status") == "failed" }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { ProjectHeader(project, Screen.GLOBAL, onTab); NativeTabs(listOf("script" to "剧本导入", "settings" to "创作设定"), tab) { tab = it } }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            if (tab == "script") {
                item { ScriptIntro() }
                item { ScriptSection(hasScript, busy, onUpload, analyzing, script) }
                item { ScriptStatus(project, busy, onEdit) }
                // ProjectSetupStatusItem receives projectModelsReady so it can gate analysis on
                // every model type having a valid preset.
                item { ProjectSetupStatusItem(analysisState, episodes, completed, failed, analyzing, project, finished, busy, onTab, hasScript, projectModelsReady, onAnalyze, onEdit).invoke(this) }
            } else {
                item { ProjectSetupBasicInfoItem(project, busy, onEdit).invoke(this) }
                item { ProjectSetupModelItem(project, busy, onEdit).invoke(this) }
                item { ProjectSetupVisualItem(project, styleName, busy, onEdit).invoke(this) }
                item { ProjectSetupPromptItem(project, busy, onEdit).invoke(this) }
            }
        }
    }
}

@Composable
internal fun SettingSection(title: String, content: String, busy: Boolean, edit: () -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // The expand toggle appears only when the content is longer than 100 characters. Shorter text
    // still clamps to 5 lines, so a short text with many line breaks can be cut off with no
    // toggle.
    SurfaceCard { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium); IconButton(edit, enabled = !busy) { Ic(Pencil, "编辑$title") } }; Text(content, color = muted, maxLines = if (expanded) Int.MAX_VALUE else 5, overflow = TextOverflow.Ellipsis); if (content.length > 100) TextButton({ expanded = !expanded }) { Text(if (expanded) "收起" else "展开") } }
}

@Composable
fun MaterialLibrary(data: JsonObject, type: String, busy: Boolean, onType: (String) -> Unit, onCreate: () -> Unit, onOpen: (String) -> Unit, onMore: () -> Unit, taskOf: (JsonObject) -> JsonObject = { materialProductionTask(it) }) {
    // The filter keeps only items whose type matches the selected tab exactly and whose name
    // contains the query, ignoring case. An empty query matches every name.
    var query by rememberSaveable { mutableStateOf("") }; val list = rows(data).filter { text(it, "type") == type && text(it, "name").contains(query, true) }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text("项目素材", style = MaterialTheme.typography.titleLarge); Text("管理角色、场景和道具", color = muted, style = MaterialTheme.typography.bodySmall) }; FilledTonalIconButton(onCreate, enabled = !busy, colors = IconButtonDefaults.filledTonalIconButtonColors(brand, canvas)) { Ic(PlusA, "新建素材") } }
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), placeholder = { Text("搜索素材") }, leadingIcon = { Icon(Icons.Outlined.Search, null) }, singleLine = true, shape = MaterialTheme.shapes.medium)
            NativeTabs(listOf("roles" to "角色", "scenes" to "场景", "props" to "道具"), type, onType)
        }
        LazyVerticalGrid(GridCells.Adaptive(140.dp), Modifier.weight(1f), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The empty state spans the whole grid row so it is not squeezed into one adaptive
            // 140dp cell.
            if (list.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { EmptyState("暂无素材", "点击加号创建角色、场景或道具", Image_) }
            // Item ids serve as lazy keys, so they must be unique within the list because Compose
            // rejects duplicate keys.
            items(list, key = { text(it, "id") }) { MaterialCard(it, busy, onOpen, taskOf) }
            // "Load more" compares the unfiltered loaded count with pagination.total. For example,
            // 20 loaded out of a total of 45 shows the button. If total is missing or not a
            // number, the bound is 0 and the button is hidden.
            if (rows(data).size < (text(obj(data, "pagination"), "total").toIntOrNull() ?: 0)) item(span = { GridItemSpan(maxLineSpan) }) { AppButton("加载更多", onMore, Modifier.fillMaxWidth(), type = ButtonType.Subtle, enabled = !busy) }
        }
    }
}

@Composable
fun MaterialDetail(data: JsonObject, busy: Boolean, onGenerate: () -> Unit, onUpload: () -> Unit, onUse: (String) -> Unit, generating: Boolean = false) {
    var tab by rememberSaveable { mutableStateOf("detail") }
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { Text(text(data, "name"), style = MaterialTheme.typography.titleLarge); NativeTabs(listOf("detail" to "素材详情", "versions" to "版本记录"), tab) { tab = it } }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The detail tab shows three fixed sections. The versions tab adds the empty
            // placeholder before the keyed rows, which renders nothing when the list is empty.
            if (tab == "detail") { item { DetailHeader(data, onUpload, busy) }; item { DetailInfo(data) }; item { DetailMeta(data) } }
            else { if (rows(data, "versions").isEmpty()) item { EmptyVersions() }; items(rows(data, "versions"), key = { text(it, "id") }) { VersionRow(it, busy, onUse) } }
        }
        Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
            // The label switches to the in-progress text when either the server data or the local
            // generating flag reports generation. The button also requires the material to have at
            // least one model and no busy operation.
            ActionButton(if (generationInProgress(data) || generating) "图片生成中" else "生成图片", Icons.Outlined.AutoAwesome, enabled = !busy && !generating && !generationInProgress(data) && rows(obj(data, "models")).isNotEmpty(), modifier = Modifier.fillMaxWidth(), onClick = onGenerate)
        }
    }
}

/**
 * Each pair holds a type key and its display label. The key also forms the preset field name, so
 * "llm" is read from modelPreset.llmModelId.
 */
private val projectModelTypes = listOf("llm" to "文本模型 · 剧本解析", "image" to "图片模型 · 素材生成", "video" to "视频模型 · 分镜制作")

// Every model type has a preset model that is still among the project's available models.
internal fun projectModelsReady(project: JsonObject) = projectModelTypes.all { (type) ->
    rows(obj(project, "projectModels")).any { text(it, "type") == type && text(it, "id") == text(obj(project, "modelPreset"), "${type}ModelId") }
}

@Composable
internal fun ProjectModelSummary(project: JsonObject, busy: Boolean, edit: () -> Unit) = SurfaceCard {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("项目模型", style = MaterialTheme.typography.titleMedium)
            // The status line and its color both come from the shared readiness rule, so a preset
            // pointing to a model that has been removed shows as not configured.
            Text(if (projectModelsReady(project)) "已配置" else "解析前需配置模型", color = if (projectModelsReady(project)) brand else muted, style = MaterialTheme.typography.bodySmall)
        }
        // Editing is disabled while no models are available, since the dialog would have nothing
        // to choose from.
        TextButton(edit, enabled = !busy && rows(obj(project, "projectModels")).isNotEmpty()) { Text("编辑") }
    }
    projectModelTypes.forEach { (type, label) ->
        val id = text(obj(project, "modelPreset"), "${type}ModelId")
        // The lookup matches on both id and type, so an id that belongs to a model of another type
        // does not count.
        val model = rows(obj(project, "projectModels")).firstOrNull { text(it, "id") == id && text(it, "type") == type }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label, color = muted, style = MaterialTheme.typography.bodySmall)
            // The fallback covers three cases. A matched model shows its name, a blank preset id
            // shows "未设置", and a non-blank id with no match shows the "unavailable, reselect"
            // message.
            Text(model?.let { text(it, "name") } ?: if (id.isBlank()) "未设置" else "模型不可用，请重新选择")
        }
    }
    // A loading error takes priority over the empty-models notice, so only one of the two messages
    // is ever shown.
    val error = text(project, "projectModelsError")
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
    else if (rows(obj(project, "projectModels")).isEmpty()) Text("暂无可用模型，请刷新后重试", color = muted)
}

@Composable
fun ProjectModelsDialog(project: JsonObject, busy: Boolean, dismiss: () -> Unit, submit: (JsonObject) -> Unit) {
    val models = rows(obj(project, "projectModels"))
    // The choices are seeded once from modelPreset when the dialog first composes. Because
    // remember has no key, later preset changes do not overwrite choices the user has already
    // made.
    val selected = remember { mutableStateMapOf<String, String>().apply { projectModelTypes.forEach { (type) -> put(type, text(obj(project, "modelPreset"), "${type}ModelId")) } } }
    var choosing by remember { mutableStateOf<String?>(null) }
    // Confirm requires every type's chosen id to match an existing model of that same type. A
    // single stale or blank choice disables it.
    val valid = projectModelTypes.all { (type) -> models.any { text(it, "type") == type && text(it, "id") == selected[type] } }
    // Outside taps and back presses are ignored while busy, so the dialog cannot close in the
    // middle of an operation.
    AlertDialog(onDismissRequest = { if (!busy) dismiss() }, confirmButton = {
        TextButton({ submit(JsonObject().apply { projectModelTypes.forEach { (type) -> addProperty("${type}ModelId", selected[type]) } }); dismiss() }, enabled = valid && !busy) { Text("确认") }
    }, dismissButton = { TextButton(dismiss, enabled = !busy) { Text("取消") } }, title = { Text("项目模型") }, containerColor = panel,
        text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("文本模型用于解析剧本；图片和视频模型作为项目默认配置。", color = muted)
            // Tapping a row sets choosing, and that opens the choice list below for that model
            // type.
            projectModelTypes.forEach { (type, label) -> Surface({ choosing = type }, Modifier.fillMaxWidth(), enabled = !busy, color = canvas, shape = MaterialTheme.shapes.medium) { Row(verticalAlignment = Alignment.CenterVertically) { ProjectModelsDialogRow(label, models.firstOrNull { text(it, "type") == type && text(it, "id") == selected[type] }?.let { text(it, "name") } ?: "未设置"); Ic(ChevronR, "") } } }
        } }
    )
    // The choice list is composed alongside the dialog only while choosing is set. Picking an item
    // stores it under that type and clears choosing. Dismissing clears choosing and keeps the
    // previous choice.
    choosing?.let { type -> val label = projectModelTypes.first { it.first == type }.second; ChoiceList(
        "选择${label}",
        models.filter { text(it, "type") == type }.map { text(it, "id") to text(it, "name") },
        selected[type].orEmpty(),
        { choosing = null },
    ) { selected[type] = it; choosing = null } }
}

/**
 * The weighted column takes the row width left after the trailing chevron, and the model name is
 * cut to one line with an ellipsis.
 */
@Composable private fun RowScope.ProjectModelsDialogRow(label: String, name: String) = Column(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) { Text(label, color = muted, style = MaterialTheme.typography.bodySmall); Text(name, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis) }

/** The script tab's opening lines: what the three steps below lead to. */
@Composable
private fun ScriptIntro() = Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Text("从剧本开始", style = MaterialTheme.typography.titleMedium)
    Text("上传剧本文件，配置项目模型与美术风格后，解析为剧集。", color = muted, style = MaterialTheme.typography.bodySmall)
}

/**
 * The uploaded script's name, or the accepted formats before there is one, and the upload button
 * (替换剧本 once a script exists). Replacing is closed while the script is being analysed.
 */
@Composable
private fun ScriptSection(hasScript: Boolean, busy: Boolean, onUpload: () -> Unit, analyzing: Boolean, script: JsonObject) = SurfaceCard {
    Text("01 · 上传剧本", style = MaterialTheme.typography.titleMedium)
    // A project that has only a scriptId, without the nested script object, gets a generic line.
    if (hasScript) Text(text(script, "name").ifBlank { "剧本已上传" }, maxLines = 2, overflow = TextOverflow.Ellipsis)
    else Text("支持 TXT、PDF、DOCX 格式的剧本文件", color = muted)
    ActionButton(if (hasScript) "替换剧本" else "上传剧本", enabled = !busy && !analyzing, modifier = Modifier.fillMaxWidth(), onClick = onUpload)
}

/**
 * Step two: the two settings analysis needs besides the script (the same ones the analyse button
 * checks), each with the editor that sets it.
 */
@Composable
private fun ScriptStatus(project: JsonObject, busy: Boolean, onEdit: (String) -> Unit) = SurfaceCard {
    Text("02 · 解析准备", style = MaterialTheme.typography.titleMedium)
    listOf(
        Triple("项目模型", projectModelsReady(project), "models"),
        Triple("美术风格", text(project, "styleId").isNotBlank(), "visual"),
    ).forEach { (label, done, section) ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            Text(if (done) "已设置" else "未设置", color = if (done) brand else muted, style = MaterialTheme.typography.bodySmall)
            TextButton({ onEdit(section) }, enabled = !busy) { Text("设置") }
        }
    }
}

// The icons the setup and material screens draw through Ic.
private val Pencil = Icons.Outlined.Edit
private val PlusA = Icons.Outlined.Add
private val Image_ = Icons.Outlined.Image
private val ChevronR = Icons.Outlined.ChevronRight

/** An icon in the surrounding content colour; a blank description leaves it undescribed. */
@Composable
private fun Ic(icon: ImageVector, description: String) = Icon(icon, description.ifBlank { null })

/** AppButton's looks; the material library uses only the quiet outlined one. */
private enum class ButtonType { Subtle }

@Composable
private fun AppButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, type: ButtonType = ButtonType.Subtle, enabled: Boolean = true) = when (type) {
    // Outlined like SecondaryButton, but sized by the caller's modifier.
    ButtonType.Subtle -> OutlinedButton(onClick, modifier, enabled, RoundedCornerShape(10.dp), border = BorderStroke(1.dp, border)) {
        Text(label, color = if (enabled) soft else muted)
    }
}

/** A grid cell: the main version's image, the name and the production badge; a tap opens it. */
@Composable
private fun MaterialCard(item: JsonObject, busy: Boolean, onOpen: (String) -> Unit, taskOf: (JsonObject) -> JsonObject) =
    Surface({ onOpen(text(item, "id")) }, Modifier.fillMaxWidth(), enabled = !busy, shape = MaterialTheme.shapes.medium, color = panel, border = BorderStroke(1.dp, border)) {
        Column {
            Thumbnail(text(mainVersion(item), "imageUrl"), text(item, "name"), aspectRatio = 1f)
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(text(item, "name"), style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                MaterialProductionBadge(taskOf(item))
            }
        }
    }

/** The main version's image large, with the button that uploads a new image. */
@Composable
private fun DetailHeader(data: JsonObject, onUpload: () -> Unit, busy: Boolean) = Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Thumbnail(text(mainVersion(data), "imageUrl"), text(data, "name"), Modifier.clip(MaterialTheme.shapes.medium), large = true)
    SecondaryButton("上传图片", enabled = !busy, onClick = onUpload)
}

/** The description, and the prompt that 生成图片 starts from when there is one. */
@Composable
private fun DetailInfo(data: JsonObject) = SurfaceCard {
    Text("素材描述", style = MaterialTheme.typography.titleMedium)
    Text(text(data, "description").ifBlank { "暂无描述" }, color = muted)
    if (text(data, "prompt").isNotBlank()) {
        Text("提示词", style = MaterialTheme.typography.titleMedium)
        Text(text(data, "prompt"), color = muted)
    }
}

/** Type, version name, version count and creation time; a blank value gets no row. */
@Composable
private fun DetailMeta(data: JsonObject) = SurfaceCard {
    listOf(
        "类型" to statusLabel(text(data, "type")),
        "版本名称" to text(data, "version"),
        "版本数量" to "${rows(data, "versions").size}",
        "创建时间" to text(data, "createdAt"),
    ).filter { it.second.isNotBlank() }.forEach { (label, value) ->
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) { Text(label, color = muted); Text(value) }
    }
}

@Composable
private fun EmptyVersions() = EmptyState("暂无版本", "生成或上传图片后，版本会出现在这里", Image_)

/**
 * One version: its image, status and time, and 使用 to make it the main version. The main version
 * (isMain on the row) shows 当前使用 instead; only a completed version can be used.
 */
@Composable
private fun VersionRow(version: JsonObject, busy: Boolean, onUse: (String) -> Unit) = SurfaceCard {
    val status = text(version, "status")
    Thumbnail(text(version, "imageUrl"), text(version, "prompt"), Modifier.clip(MaterialTheme.shapes.medium))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            StatusBadge(status)
            Text(text(version, "createdAt"), color = muted, style = MaterialTheme.typography.bodySmall)
        }
        if (flag(version, "isMain")) Text("当前使用", color = brand)
        else SecondaryButton("使用", enabled = !busy && status == "completed") { onUse(text(version, "id")) }
    }
    if (status == "failed" && text(version, "error").isNotBlank()) Text(text(version, "error"), color = MaterialTheme.colorScheme.error)
}
