/*
 * Renders the full-screen settings dialog for a generation request: a header with a done button, a
 * model panel, three tabs (prompt, parameters, references) and a footer with the submit button.
 * All editable state lives in MutableState holders supplied by the caller, and this code only
 * reads and writes them through the get/set helpers, so changes trigger recomposition wherever
 * those holders are read. Reference extraction and association go through caller-supplied
 * callbacks that deliver a JsonObject; their handlers merge the returned rows into the reference
 * list, adjust the prompt and set a notice. Submitting checks the prompt, the parameters and the
 * reference counts in that order, switching to the tab that failed, and only then calls submit.
 */
package com.cymedor.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

internal class GenerationDialogContent(
    private val busy: Boolean,
    private val referenceTaskRunning: Boolean,
    private val extractingReferences: Boolean,
    private val dismiss: () -> Unit,
    private val chooseModel: MutableState<Boolean>,
    private val model: JsonObject?,
    private val tab: MutableState<String>,
    private val refs: MutableState<List<JsonObject>>,
    private val associationSeconds: MutableIntState,
    private val prompt: MutableState<String>,
    private val config: JsonObject,
    private val extract: (((JsonObject) -> Unit) -> Unit)?,
    private val limits: JsonObject,
    private val associate: ((String, (JsonObject) -> Unit) -> Unit)?,
    private val associating: Boolean,
    private val allowProjectMaterials: Boolean,
    private val options: MutableState<JsonObject>,
    private val chooseField: MutableState<JsonObject?>,
    private val associationNotice: MutableState<String?>,
    private val mediaType: MutableState<String>,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val chooseMaterials: MutableState<Boolean>,
    private val uploadError: String?,
    private val submit: (JsonObject) -> Unit,
    private val modelId: MutableState<String>,
    private val closeOnSubmit: Boolean,
    private val error: MutableState<String?>
) : @Composable () -> Unit {

    /**
     * Lays out the whole dialog again on every recomposition; every getX(state) call below
     * subscribes this scope to that state.
     */
    @Composable
    override fun invoke() {
        // safeDrawingPadding keeps content clear of system bars and cutouts, and imePadding lifts
        // the layout above the keyboard so the footer stays reachable while typing.
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                Arrangement.SpaceBetween,
                Alignment.CenterVertically
            ) {
                Text("生成设置", style = MaterialTheme.typography.titleLarge)
                // Done is disabled while extraction or association is running, because those
                // callbacks still write to refs, prompt and the notice when they finish.
                TextButton(onClick = dismiss, enabled = !referenceTaskRunning) { Text("完成") }
            }
            // Tapping only sets chooseModel to true, and whoever observes that flag shows the
            // model picker; the panel cannot be tapped while busy.
            Surface(
                onClick = { setChooseModel(chooseModel, true) }, Modifier.padding(horizontal = 20.dp).fillMaxWidth(),
                enabled = !busy, shape = MaterialTheme.shapes.medium, color = panel
            ) {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    // Placeholders are used when model is null or a field is blank; ifBlank also
                    // treats whitespace-only text as missing.
                    Text(
                        model?.text("provider").orEmpty().ifBlank { "model" },
                        color = muted, style = MaterialTheme.typography.bodySmall
                    )
                    Text(model?.text("modelName").orEmpty().ifBlank { "—" })
                }
            }
            Box(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                // The tab keys must match the when branches below and the tab names that submit
                // validation switches to. The references label carries the live count, so three
                // refs read "· 3".
                NativeTabs(
                    listOf("prompt" to "提示词", "parameters" to "参数", "references" to "参考素材 · ${getRefs(refs).size}"),
                    getTab(tab)
                ) { setTab(tab, it) }
            }
            if (busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = brand)
            }
            // The status line shows the wait in seconds from associationSeconds, and its wording
            // depends only on extractingReferences, so any other running reference task is
            // labelled as association.
            if (referenceTaskRunning) {
                Text(
                    "${if (extractingReferences) "正在提取参考素材" else "正在关联素材"} · 已等待 ${associationSeconds.intValue} 秒\n文本模型处理中，请勿重复提交。",
                    Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = brand,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A fresh scroll position for every tab.
            val scrollState = remember(getTab(tab)) { ScrollState(0) }
            // weight(1f) gives this scrolling body all the height the header and footer leave,
            // which keeps both fixed on screen. scrollState is remembered per tab key, so changing
            // tabs starts the new tab at the top.
            Column(
                Modifier.weight(1f).verticalScroll(scrollState).padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // A tab value other than the three known keys renders an empty body.
                when (getTab(tab)) {
                    "references" -> {
                        Text("多模态参考", style = MaterialTheme.typography.titleMedium)
                        if (extract != null) {
                            // Extraction can start only when nothing is busy, no reference task is
                            // running and the image limit is above zero.
                            SecondaryButton(
                                if (extractingReferences) "正在提取…" else "自动提取",
                                !busy && !referenceTaskRunning && maxFor(limits, "image") > 0,
                                {
                                    // Clears the previous notice first so an old message is not
                                    // shown while the new request runs.
                                    setAssociationNotice(associationNotice, "")
                                    // The result handler runs when extract delivers its result, so
                                    // it reads refs and prompt as they are at that moment, not as
                                    // they were when the button was tapped.
                                    extract { result ->
                                        val sources = result.rows()
                                        val merged =
                                            replaceExtractedReferences(getRefs(refs), sources, maxFor(limits, "image"))
                                        // The prompt is cleaned by comparing the old list with
                                        // merged before setRefs runs. After setRefs, getRefs
                                        // returns merged, so the old list could no longer be
                                        // compared.
                                        setPrompt(
                                            prompt,
                                            removeDroppedReferenceMentions(getPrompt(prompt), getRefs(refs), merged)
                                        )
                                        setRefs(refs, merged)
                                        // linked counts every merged entry with a non-blank
                                        // materialId. For example, 5 returned rows against an
                                        // image limit of 3 can give 3 linked, and the notice then
                                        // adds the note that some items were left out.
                                        val linked = merged.count { it.text("materialId").isNotBlank() }
                                        setAssociationNotice(
                                            associationNotice,
                                            if (sources.isEmpty()) "未找到匹配素材，已清空项目素材选择，保留上传内容"
                                            else "已提取 $linked 项参考素材${if (linked < sources.size) "，部分素材因模型数量限制未加入" else ""}"
                                        )
                                    }
                                })
                            Text(
                                "根据已保存的分镜内容选取素材，无需 @；替换已选项目素材，保留上传内容。调用文本模型并消耗积分。",
                                color = muted, style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Association also needs a non-blank prompt, because the prompt text is
                        // what gets sent.
                        if (associate != null) {
                            SecondaryButton(
                                if (associating) "正在关联…" else "自动关联素材",
                                !busy && !referenceTaskRunning && maxFor(limits, "image") > 0 && getPrompt(prompt).isNotBlank(),
                                {
                                    // Without any "@" mention, only a hint is shown and associate
                                    // is never called, so no text-model request is made.
                                    if (!getPrompt(prompt).contains("@")) {
                                        setAssociationNotice(
                                            associationNotice, "请先在提示词中用 @素材名称 标记需要关联的角色、场景或道具"
                                        )
                                    } else {
                                        setAssociationNotice(associationNotice, "")
                                        // The prompt sent is the one at tap time. The handler
                                        // overwrites the prompt later only if the result has
                                        // content.
                                        associate(getPrompt(prompt)) { result ->
                                            val sources = result.rows("references")
                                            val merged = mergeAssociatedReferences(
                                                getRefs(refs), sources, maxFor(limits, "image")
                                            )
                                            // added is the growth in list length; for example, 2
                                            // refs before and 4 after gives 2.
                                            val added = merged.size - getRefs(refs).size
                                            // Keeps only returned rows whose id ended up in
                                            // merged, meaning the ones actually kept. These rows
                                            // feed the rewritten prompt, and comparing their count
                                            // with sources detects rows that were dropped by the
                                            // limit.
                                            val materialSources =
                                                sources.filter { source -> merged.any { it.text("id") == source.text("id") } }
                                            setRefs(refs, merged)
                                            // A blank content field leaves the user's prompt as it
                                            // is; only non-blank content replaces it through
                                            // associatedPrompt.
                                            if (result.text("content").isNotBlank()) {
                                                setPrompt(
                                                    prompt,
                                                    associatedPrompt(result.text("content"), materialSources)
                                                )
                                            }
                                            // An empty sources list gets its own message.
                                            // Otherwise the notice reports added and appends the
                                            // limit note when materialSources is shorter than
                                            // sources.
                                            setAssociationNotice(
                                                associationNotice,
                                                if (sources.isEmpty()) {
                                                    "未找到可关联的图片素材"
                                                } else {
                                                    "已新增 $added 项参考素材${if (materialSources.size < sources.size) "，部分素材因模型数量限制未加入" else ""}"
                                                }
                                            )
                                        }
                                    }
                                })
                            Text(
                                "按提示词中的 @素材名称 关联本集素材，与网页版一致；会调用项目文本模型并消耗积分。",
                                color = muted, style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // An empty notice string means there is nothing to show.
                        if (getAssociationNotice(associationNotice).isNotBlank()) {
                            Text(getAssociationNotice(associationNotice), color = brand)
                        }
                        // One card per media type. These type keys are the same ones the submit
                        // check iterates over, so counts and limits line up.
                        listOf("image" to "图片", "video" to "视频", "audio" to "音频").forEach { (type, label) ->
                            SurfaceCard {
                                mediaCard(
                                    type,
                                    label,
                                    busy,
                                    mediaType,
                                    picker,
                                    refs,
                                    limits
                                )
                            }
                        }
                        // This button only raises the chooseMaterials flag. It is enabled while
                        // the image count is below the image limit.
                        if (allowProjectMaterials) {
                            SecondaryButton(
                                "从项目素材添加", !busy && count(refs, "image") < maxFor(limits, "image"),
                                { setChooseMaterials(chooseMaterials, true) })
                        }
                        if (busy) Text(
                            "正在处理，请稍候…", color = muted
                        )
                    }

                    "parameters" -> {
                        // Fields are derived from config together with the current options, so
                        // changing one option can change which fields appear. A field is hidden
                        // only when it has a "visible" key set to false; a field with no "visible"
                        // key is shown.
                        val fields = modelFields(config, getOptions(options))
                            .filterNot { it.has("visible") && !it.flag("visible") }
                        if (fields.isEmpty()) Text("此模型无需额外参数", color = muted)
                        fields.forEach { field ->
                            val key = field.text("key")
                            // A field is disabled when the dialog is busy or when its own
                            // "disabled" flag is set.
                            val disabled = busy || field.flag("disabled")
                            // The editor kind is chosen in this order: a non-empty options list
                            // gives a tappable picker panel, type "boolean" gives a switch, and
                            // anything else gives a numeric text field.
                            if (field.rows("options").isNotEmpty()) {
                                Surface(
                                    onClick = { setChooseField(chooseField, field) }, Modifier.fillMaxWidth(),
                                    enabled = !disabled, shape = MaterialTheme.shapes.medium, color = panel
                                ) {
                                    Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                                        Text(
                                            field.text("label"),
                                            color = muted, style = MaterialTheme.typography.bodySmall
                                        )
                                        // Shows the label of the option whose value matches the
                                        // stored one. With options [{value:"a",label:"A"}], a
                                        // stored "a" shows "A", a stored "b" shows "b", and an
                                        // empty value shows the default text.
                                        val value = getOptions(options).text(key)
                                        Text(
                                            field.rows("options").firstOrNull { it.text("value") == value }
                                                ?.text("label") ?: value.ifBlank { "默认" }
                                        )
                                    }
                                }
                            } else if (field.text("type") == "boolean") {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    Arrangement.SpaceBetween,
                                    Alignment.CenterVertically
                                ) {
                                    Text(field.text("label"))
                                    // The switch writes into a deep copy, so options receives a
                                    // different object. Mutating the current object and setting
                                    // that same instance back would compare equal and cause no
                                    // recomposition.
                                    Switch(
                                        checked = getOptions(options).flag(key),
                                        onCheckedChange = {
                                            setOptions(options, getOptions(options).deepCopy().apply {
                                                addProperty(key, it)
                                            })
                                        }, enabled = !disabled
                                    )
                                }
                            } else OutlinedTextField(
                                getOptions(options).text(key), {
                                    // Blank input removes the key, so the field falls back to its
                                    // default and becomes subject to the required check. "1.5" is
                                    // stored as the number 1.5. Text that does not parse as a
                                    // number leaves the stored value unchanged, so the field keeps
                                    // showing the previous text.
                                    val next = getOptions(options).deepCopy()
                                    if (it.isBlank()) {
                                        next.remove(key)
                                    } else it.toDoubleOrNull()?.let { number -> next.addProperty(key, number) }
                                    setOptions(options, next)
                                }, Modifier.fillMaxWidth(), enabled = !disabled,
                                label = { Text(field.text("label")) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                            )
                        }
                    }

                    "prompt" -> {
                        Text("描述你想生成的画面", style = MaterialTheme.typography.titleMedium)
                        // Typing is locked while busy. The field grows between 6 and 10 lines
                        // within the 180–300 dp height range.
                        OutlinedTextField(
                            getPrompt(prompt), { setPrompt(prompt, it) },
                            Modifier.fillMaxWidth().heightIn(min = 180.dp, max = 300.dp),
                            enabled = !busy,
                            label = { Text("提示词") },
                            shape = MaterialTheme.shapes.medium, maxLines = 10, minLines = 6
                        )
                        // String.length counts UTF-16 code units, so a character outside the basic
                        // plane counts as 2.
                        Text(
                            "${getPrompt(prompt).length} 字符",
                            color = muted,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    else -> {}
                }
            }
            // The footer sits outside the scrolling column, so errors and the submit button stay
            // visible on every tab.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // uploadError takes priority; the error state is shown only when uploadError is
                // null.
                val message = uploadError ?: getError(error)
                if (message.isNotBlank()) {
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.error,
                        maxLines = 3
                    )
                }
                Text("生成将消耗当前模型对应的积分", color = muted, style = MaterialTheme.typography.bodySmall)
                ActionButton(if (busy) "处理中…" else "确认生成", enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    // A required field without a value, or a choice field whose stored value is not one of its options.
                    val invalidField = modelFields(config, getOptions(options)).firstOrNull { field ->
                        (field.flag("required") && !getOptions(options).has(field.text("key"))) ||
                            (field.rows("options").isNotEmpty() && getOptions(options).has(field.text("key")) && field.rows("options").none {
                                // This compares Gson elements, so the stored value must match an
                                // option's value in type as well as content: the number 1 does not
                                // match the string "1". A choice field with no stored value keeps
                                // its default and is reported only when it is required.
                                it.get("value") == getOptions(options).get(field.text("key"))
                            })
                    }
                    // Finds the first media type whose count is above its maximum or below its
                    // minimum. A missing or non-integer "min" counts as 0, so with min "1" and no
                    // video attached, "video" is reported.
                    val invalidType = listOf("image", "video", "audio").firstOrNull { type ->
                        count(refs, type) > maxFor(limits, type) ||
                            count(refs, type) < (limits.obj(type).text("min").toIntOrNull() ?: 0)
                    }
                    // Only the first failing check is reported, and the dialog switches to its
                    // tab: prompt first, then parameters, then reference counts.
                    if (getPrompt(prompt).isBlank()) {
                        setError(error, "请填写提示词")
                        setTab(tab, "prompt")
                    } else if (invalidField != null) {
                        setError(error, "请检查${invalidField.text("label")}")
                        setTab(tab, "parameters")
                    } else if (invalidType != null) {
                        setError(error, "参考素材数量不符合当前模型要求，请调整后重试")
                        setTab(tab, "references")
                    } else {
                        // materialIds drops blank ids and repeats, so refs carrying "m1", "m1" and
                        // "" send ["m1"].
                        submit(
                            json(
                                "modelId" to getModelId(modelId),
                                "prompt" to getPrompt(prompt),
                                "options" to getOptions(options),
                                "references" to getRefs(refs),
                                "materialIds" to getRefs(refs).map { it.text("materialId") }
                                    .filter { it.isNotBlank() }
                                    .distinct()
                            )
                        )
                        // When closeOnSubmit is false the dialog stays open after submit, with its
                        // state still in place.
                        if (closeOnSubmit) {
                            dismiss()
                        }
                    }
                }
            }
        }
    }
}

// The state helpers read and write the caller's holders; a read inside a composable subscribes it.
private fun getPrompt(s: MutableState<String>) = s.value
private fun setPrompt(s: MutableState<String>, value: String) { s.value = value }
private fun getRefs(s: MutableState<List<JsonObject>>) = s.value
private fun setRefs(s: MutableState<List<JsonObject>>, value: List<JsonObject>) { s.value = value }
private fun getTab(s: MutableState<String>) = s.value
private fun setTab(s: MutableState<String>, value: String) { s.value = value }
private fun getOptions(s: MutableState<JsonObject>) = s.value
private fun setOptions(s: MutableState<JsonObject>, value: JsonObject) { s.value = value }
private fun getModelId(s: MutableState<String>) = s.value
private fun setChooseModel(s: MutableState<Boolean>, value: Boolean) { s.value = value }
private fun setChooseField(s: MutableState<JsonObject?>, value: JsonObject) { s.value = value }
private fun setChooseMaterials(s: MutableState<Boolean>, value: Boolean) { s.value = value }
private fun setMediaType(s: MutableState<String>, value: String) { s.value = value }
// A null notice or error reads as blank, which shows nothing.
private fun getAssociationNotice(s: MutableState<String?>) = s.value.orEmpty()
private fun setAssociationNotice(s: MutableState<String?>, value: String) { s.value = value }
private fun getError(s: MutableState<String?>) = s.value.orEmpty()
private fun setError(s: MutableState<String?>, value: String) { s.value = value }

/** Counts the references of one media type, matching mediaType exactly. */
private fun count(refs: MutableState<List<JsonObject>>, type: String) = countMediaType(getRefs(refs), type)

/**
 * One media type's card: its count against the model's limit, the names of its references and an
 * upload button. The button records the type in mediaType before opening the picker, because the
 * picker's result handler only receives the uri; it is off at the limit or while busy.
 */
@Composable
private fun mediaCard(type: String, label: String, busy: Boolean, mediaType: MutableState<String>, picker: ManagedActivityResultLauncher<Array<String>, Uri?>, refs: MutableState<List<JsonObject>>, limits: JsonObject) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text("$label · ${count(refs, type)}/${maxFor(limits, type)}", style = MaterialTheme.typography.titleSmall)
        SecondaryButton("上传$label", !busy && count(refs, type) < maxFor(limits, type)) {
            setMediaType(mediaType, type)
            picker.launch(
                when (type) {
                    "video" -> arrayOf("video/mp4", "video/quicktime")
                    "audio" -> arrayOf("audio/mpeg", "audio/wav", "audio/mp4", "audio/aac", "audio/ogg")
                    else -> arrayOf("image/png", "image/jpeg", "image/webp")
                }
            )
        }
    }
    getRefs(refs).filter { it.text("mediaType") == type }.forEach { Text(it.text("name").ifBlank { it.text("url") }, color = muted, maxLines = 1) }
}
