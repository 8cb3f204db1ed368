/*
 * Builds a full-screen Compose dialog that gathers a generation request (model, prompt, reference
 * media and per-model options) and passes it to submit as one JsonObject. Each model's
 * generationConfig drives the form. modelFields applies rules whose when-conditions match the
 * current options to override field settings. defaultModelOptions seeds and repairs option values,
 * and referenceLimits narrows the per-media-type reference min and max. The dialog holds prompt,
 * model, options and references as Compose state, and while references are associated or extracted
 * it blocks dismissal and most inputs and shows an elapsed-seconds counter.
 */
package com.cymedor.android

import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonObject
import kotlinx.coroutines.delay

/**
 * Returns deep copies of the config's fields, so overrides never mutate config. Rules run in array
 * order. For each matching rule, every override property is copied onto the field with the same
 * key, so a later matching rule wins on a shared property. Override keys with no matching field
 * are ignored. Example: rule {when:{mode:["a","b"]}, override:{fields:{size:{default:2}}}} with
 * options mode="b" sets the size field's default to 2.
 */
internal fun modelFields(config: JsonObject, options: JsonObject): List<JsonObject> {
  val fields = rows(config, "fields").map { it.deepCopy() }.toMutableList()
  for (rule in rows(config, "rules")) {
    // An array condition matches any of its elements, anything else must be equal.
    val match = obj(rule, "when").entrySet().all { (key, value) ->
      if (value.isJsonArray) value.asJsonArray.any { it == options.get(key) } else value == options.get(key)
    }
    // A rule whose when object has no entries matches any options, because all over no entries is
    // true.
    if (!match) continue
    // Each override entry must be a JSON object, since asJsonObject throws on anything else.
    obj(obj(rule, "override"), "fields").entrySet().forEach { (key, value) ->
      fields.firstOrNull { text(it, "key") == key }?.let { f -> value.asJsonObject.entrySet().forEach { f.add(it.key, it.value) } }
    }
  }
  return fields
}

/**
 * Seeds each key with the field's default, else the value of its first option, and leaves the key
 * unset when neither exists. An existing value is replaced only when the field lists options and
 * none equals it. Comparison is JsonElement equality, so the number 1 and the string "1" differ.
 */
internal fun defaultModelOptions(config: JsonObject): JsonObject {
  val options = JsonObject()
  // Repeated so fields whose rules depend on earlier choices settle on valid values.
  repeat(3) {
    // Each pass recomputes fields from the options chosen so far, so a value set earlier can
    // switch which rule overrides apply to later fields.
    modelFields(config, options).forEach { field ->
      val key = text(field, "key")
      val items = rows(field, "options")
      // Example: if quality holds "hd" but the active field now lists only "sd" and "fhd", the
      // value is replaced. A field without options keeps whatever it holds once set.
      if (!options.has(key) || (items.isNotEmpty() && items.none { it.get("value") == options.get(key) })) {
        // return@forEach skips only this field and leaves the key absent rather than storing null.
        options.add(key, field.get("default") ?: items.firstOrNull()?.get("value") ?: return@forEach)
      }
    }
  }
  return options
}

/**
 * Starts from a deep copy of constraints.references and applies every rule whose when-conditions
 * match, using the same matching as modelFields. For each media-type key, min becomes the larger
 * of both mins and max the smaller of both maxes, so rules only narrow the range. A missing or
 * non-numeric min counts as 0, and when neither side has a numeric max the result is 0. Example:
 * base image {min:0,max:9} plus override {max:4} gives {min:0,max:4}.
 */
internal fun referenceLimits(config: JsonObject, options: JsonObject): JsonObject {
  val limits = obj(obj(config, "constraints"), "references").deepCopy()
  rows(config, "rules")
    .filter { rule -> obj(rule, "when").entrySet().all { (key, value) -> if (value.isJsonArray) value.asJsonArray.any { it == options.get(key) } else value == options.get(key) } }
    .flatMap { rule -> obj(obj(obj(rule, "override"), "constraints"), "references").entrySet() }
    .forEach { (key, value) ->
      val current = obj(limits, key)
      val next = value.asJsonObject
      limits.add(key, json("min" to maxOf(text(current, "min").toIntOrNull() ?: 0, text(next, "min").toIntOrNull() ?: 0), "max" to (listOfNotNull(text(current, "max").toIntOrNull(), text(next, "max").toIntOrNull()).minOrNull() ?: 0)))
    }
  return limits
}

/**
 * models must be non-empty and must contain the current modelId, because models.first throws
 * otherwise. Prompt, model id, input mode and media type are rememberSaveable and survive
 * recreation. References and options use plain remember and do not.
 */
@Composable
fun GenerationDialog(models: List<JsonObject>, initialPrompt: String, materials: List<JsonObject>, candidates: List<JsonObject> = materials, busy: Boolean = false, error: String? = null, upload: (Uri, String, (String) -> Unit) -> Unit, dismiss: () -> Unit, initialReferences: List<JsonObject>? = null, isAssociating: Boolean = false, associate: ((String, (JsonObject) -> Unit) -> Unit)? = null, isExtracting: Boolean = false, extract: ((((JsonObject) -> Unit) -> Unit))? = null, onDraftChange: ((String, List<JsonObject>) -> Unit)? = null, showReferences: Boolean = true, showUploads: Boolean = true, submit: (JsonObject) -> Unit) {
  var modePrompt by rememberSaveable { mutableStateOf(initialPrompt) }
  // Picks the model flagged isDefault and falls back to the first one. Because the choice is
  // saved, a later models list that lacks it makes the lookup below throw.
  var modelId by rememberSaveable { mutableStateOf(text(models.firstOrNull { flag(it, "isDefault") } ?: models.first(), "id")) }
  val model = models.first {
    text(it, "id") == modelId
  }
  val config = obj(model, "generationConfig")
  // Keyed on modelId, so switching models discards edited options and reseeds defaults from the
  // new config.
  var options by remember(modelId) { mutableStateOf(defaultModelOptions(config)) }
  // Drops materials for which materialReference returns null. With no remember key, later changes
  // to initialReferences or materials are not picked up.
  var references by remember { mutableStateOf(initialReferences ?: materials.mapNotNull(::materialReference)) }
  // Runs once on first composition and again on each prompt or reference change. The call happens
  // at effect start, so every change reaches onDraftChange.
  LaunchedEffect(modePrompt, references) {
    onDraftChange?.invoke(modePrompt, references)
  }
  var associationSeconds by remember { mutableIntStateOf(0) }
  val isProcessingReferences = isAssociating || isExtracting
  // Any change of the flag resets the counter to 0. While processing, it ticks once a second,
  // measured from elapsedRealtime so delays cannot accumulate drift. The loop ends only when the
  // key changes or the dialog leaves composition, which cancels the coroutine.
  LaunchedEffect(isProcessingReferences) {
    associationSeconds = 0
    if (!isProcessingReferences) return@LaunchedEffect
    val start = SystemClock.elapsedRealtime()
    while (true) {
      delay(1_000)
      // Integer division truncates, so 3.4 s after start the value is 3.
      associationSeconds = ((SystemClock.elapsedRealtime() - start) / 1_000).toInt()
    }
  }
  var inputMode by rememberSaveable { mutableStateOf("prompt") }
  var modelListOpen by remember { mutableStateOf(false) }
  var pickingOption by remember { mutableStateOf<JsonObject?>(null) }
  var projectPicker by remember { mutableStateOf(false) }
  var mediaType by rememberSaveable { mutableStateOf("image") }
  // Recomputed on every composition, so limits follow each option change at once.
  val limits = referenceLimits(config, options)
  // mediaType is set before launch so this callback knows which button opened the picker, and both
  // the upload purpose string and the name follow it. A cancelled picker yields null and does
  // nothing. The reference is added only when upload calls back with a URL. Its number is the
  // count of that type at that moment plus one.
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
    it?.let { uri -> val type = mediaType; upload(uri, if (type == "video") "reference-video" else if (type == "audio") "reference-audio" else "common") { url -> references = references + json("url" to url, "mediaType" to type, "name" to "上传的${if (type == "video") "视频" else if (type == "audio") "音频" else "图片"} ${countMediaType(references, type) + 1}") } }
  }
  // Back presses and outside taps are ignored while references are processed, matching the
  // disabled 完成 button.
  Dialog(onDismissRequest = { if (!isProcessingReferences) dismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
      Card(Modifier.fillMaxWidth(.96f), shape = RoundedCornerShape(22.dp), colors = CardDefaults.cardColors(panel), border = BorderStroke(1.dp, line)) {
        Column(Modifier.fillMaxWidth().heightIn(max = 780.dp).padding(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
          Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(if (busy) "编辑生成" else "生成设置", color = ink, fontSize = 26.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            TextButton(dismiss, enabled = !isProcessingReferences) { Text("完成", color = accent, fontWeight = FontWeight.Bold) }
          }
          // weight(fill = false) keeps room for the submit button below; unweighted, a long form took
          // all the height and left the button none.
          Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            // Opens the ChoiceList drawn after the dialog.
            field("生成模型") { PickButton(text(model, "name"), primary = true) { modelListOpen = true } }
            // Each max comes from maxFor, which shows 0 for a type without a numeric max.
            if (showReferences) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) { Text("参考素材", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)); Text("参考视频 ${countMediaType(references, "video")}/${maxFor(limits, "video")}  参考图片 ${countMediaType(references, "image")}/${maxFor(limits, "image")}  参考音频 ${countMediaType(references, "audio")}/${maxFor(limits, "audio")}", color = soft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            if (showReferences && isProcessingReferences) ReferenceAnalysisStatus(if (isExtracting) "提取中" else "关联中", associationSeconds)
            // Only references without a materialId can be deleted here. Project materials leave
            // through the project picker. Replacement builds a new list so the state change is
            // observed.
            if (showReferences) ReferenceGrid(references, limits, onDelete = { item -> if (text(item, "materialId").isBlank()) references = references.filter { it != item } }, onReplace = { index, item -> references = references.toMutableList().also { it[index] = item } })
            // Clamped at 0 so a type already over its limit, for example after limits tighten,
            // still reads as full. Example: max 4 with 6 images gives 0 and disables the image
            // upload button.
            fun remainingReferences(type: String) = maxOf(0, maxFor(limits, type) - countMediaType(references, type))
            // The buttons always render, but they launch the document picker only when showUploads
            // is true.
            if (showReferences) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { PickButton("上传视频", disabled = remainingReferences("video") == 0, onPick = { if (showUploads) { mediaType = "video"; launcher.launch(arrayOf("video/mp4", "video/quicktime")) } }); PickButton("上传图片", disabled = remainingReferences("image") == 0, onPick = { if (showUploads) { mediaType = "image"; launcher.launch(arrayOf("image/png", "image/jpeg", "image/webp")) } }); PickButton("上传音频", disabled = remainingReferences("audio") == 0, onPick = { if (showUploads) { mediaType = "audio"; launcher.launch(arrayOf("audio/mpeg", "audio/wav", "audio/mp4", "audio/aac", "audio/ogg")) } }) }
            if (showReferences) field("添加项目素材") {
              if (showUploads) {
                // Remembered inside this branch, so the typed link is lost whenever the branch
                // leaves composition.
                var importUrl by remember { mutableStateOf("") }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(importUrl, { importUrl = it }, Modifier.weight(1f).height(52.dp), shape = RoundedCornerShape(14.dp), singleLine = true, placeholder = { Text("输入图片/视频/音频链接", color = soft, fontSize = 13.sp) })
                  TextButton({
                            val url = importUrl.trim()
                            if (url.isBlank()) return@TextButton
                            // Guesses the type from substrings, case-insensitively and anywhere in
                            // the text, checking audio first, then video, with image as fallback.
                            // A path ending in .MOV is video, and one containing both wav and mp4
                            // is audio.
                            val type = when { url.contains("audio", true) || url.contains("mp3", true) || url.contains("wav", true) || url.contains("m4a", true) || url.contains("aac", true) -> "audio"; url.contains("video", true) || url.contains("mp4", true) || url.contains("mov", true) || url.contains("webm", true) -> "video"; else -> "image" }
                            // The counter uses the count before this item is added, so the first
                            // image link is named 链接导入1.
                            references = references + json("url" to url, "mediaType" to type, "name" to "链接导入${countMediaType(references, type) + 1}")
                            importUrl = ""
                          }, enabled = importUrl.isNotBlank()) { Text("导入", color = if (importUrl.isBlank()) soft else accent, fontWeight = FontWeight.Black) }
                }
                // Opens the SelectDialog drawn after the dialog.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { PickButton("项目素材", onPick = { projectPicker = true }) }
              }
            } else Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Row(Modifier.background(Color.Black.copy(.35f), RoundedCornerShape(999.dp)).border(1.dp, line, RoundedCornerShape(999.dp)).padding(4.dp)) { listOf("prompt" to "提示词模式", "script" to "脚本模式").forEach { (key, label) ->
              Box(Modifier.clip(RoundedCornerShape(999.dp)).background(if (inputMode == key) accent else Color.Transparent).clickable { inputMode = key }.padding(horizontal = 18.dp, vertical = 9.dp), contentAlignment = Alignment.Center) { Text(label, color = if (inputMode == key) Color.Black else soft, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            } } }
            CompositionLocalProvider(LocalTextSelectionColors provides TextSelectionColors(accent, accent.copy(.28f))) { OutlinedTextField(modePrompt, { modePrompt = it }, Modifier.fillMaxWidth().height(150.dp), shape = RoundedCornerShape(14.dp), placeholder = { Text(if (inputMode == "script") "输入或粘贴脚本，AI 会分析分镜并生成提示词" else "输入短提示词，按 Ctrl+Enter 提交..." , color = soft, fontSize = 13.sp) }) }
            Box(Modifier.fillMaxWidth().padding(start = 4.dp)) { Text("AI 生图将严格遵循项目中设定的参数，请谨慎修改。", color = soft, fontSize = 11.8.sp, style = MaterialTheme.typography.bodyMedium.copy(platformStyle = PlatformTextStyle(includeFontPadding = false), lineHeightStyle = LineHeightStyle(alignment = LineHeightStyle.Alignment.Center, trim = LineHeightStyle.Trim.None))) }
            // Draws from the config's own fields list, so rule overrides change option values and
            // limits but not the labels, types or option lists shown here. A config without fields
            // shows nothing.
            config.getAsJsonArray("fields")?.forEach { raw ->
              val spec = raw.asJsonObject
              // When minimum holds, the label gains the current image-reference count as a prefix.
              val key = text(spec, "key"); val label = text(spec, "label"); val minimum = flag(spec, "label") && limits.has(key) && text(spec, "type") == "number" && label.startsWith("Image")
              // Readonly fields skip the select, slider and aspectRatio branches and end up as a
              // disabled text field.
              val fixed = text(spec, "type") == "readonly"
              field("${if (minimum) "${countMediaType(references, "image")}/" else ""}$label", required = flag(spec, "required"), help = "最小值：${text(spec, "min")}，非最小建议使用默认值。") {
                // Branches are tried in order: select, then the aspectRatio key, then slider, then
                // a free-text field.
                if (!fixed && text(spec, "type") == "select") {
                  // Shows the label of the option equal to the stored value, or 请选择 when nothing
                  // matches or no value is set.
                  val option = rows(spec, "options").firstOrNull { it.get("value") == options.get(key) }; val optionLabel = text(option, "label")
                  // With extract set, the option list opens only when the host calls the
                  // callback it receives.
                  PickButton(optionLabel.ifBlank { "请选择" }, disabled = isProcessingReferences) { if (extract == null) pickingOption = spec else extract { pickingOption = spec } }
                } else if (key == "aspectRatio") Text("参考图比例 智能 >>", color = text(options, "aspectRatio").let { if (it == "smart") accent else soft }, fontSize = 17.sp, fontWeight = FontWeight.Black, modifier = Modifier.clickable(!isProcessingReferences) { options = options.deepCopy().also { o -> o.addProperty("aspectRatio", "smart") } })
                else if (text(spec, "type") == "slider") {
                  val min = text(spec, "min").toFloatOrNull() ?: 0f
                  // max is never below min, so the range stays valid. A missing max collapses it
                  // to min..min.
                  val max = maxOf(min, text(spec, "max").toFloatOrNull() ?: min)
                  // Values are stored through toInt, so 2.7 becomes 2. A stored value that is not
                  // numeric shows at min.
                  CompositionLocalProvider(LocalTextSelectionColors provides TextSelectionColors(accent, accent.copy(.28f))) { Slider(text(options, key).toFloatOrNull() ?: min, { options = options.deepCopy().also { o -> o.addProperty(key, it.toInt()) } }, enabled = !isProcessingReferences, valueRange = min..max, colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent, inactiveTrackColor = line)) }
                } else OutlinedTextField(text(options, key), { options = options.deepCopy().also { o -> o.addProperty(key, it) } }, Modifier.fillMaxWidth().height(50.dp), singleLine = true, enabled = !fixed && !isProcessingReferences, shape = RoundedCornerShape(12.dp), colors = TextFieldDefaults.colors(focusedContainerColor = Color.Black.copy(.25f), unfocusedContainerColor = Color.Black.copy(.25f), focusedIndicatorColor = accent, unfocusedIndicatorColor = line, cursorColor = accent, focusedTextColor = ink, unfocusedTextColor = ink))
              }
            }
          }
          // When associate is present, it gets the prompt and a callback that replaces options,
          // and submit is then called at once with the current options. A later callback therefore
          // changes only the dialog's state. Only in that case is the button enabled with a blank
          // prompt. mode is always "text" whatever inputMode is, and aspectRatio is copied from
          // options to the top level.
          TextButton(onClick = { if (associate != null) associate(modePrompt) { edited -> options = edited }; submit(json("modelId" to modelId, "mode" to "text", "prompt" to modePrompt, "references" to references, "options" to options, "aspectRatio" to text(options, "aspectRatio"))) }, enabled = !isProcessingReferences && (associate != null || modePrompt.isNotBlank()), modifier = Modifier.align(Alignment.CenterHorizontally).width(260.dp).height(50.dp).clip(RoundedCornerShape(999.dp)).background(if (associate != null || modePrompt.isNotBlank()) accent else line)) { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) { Icon(Icons.Default.AutoAwesome, null, tint = Color.Black, modifier = Modifier.height(18.dp).width(36.dp)); Text(if (associate != null) "开始优化" else "开始生成", color = Color.Black, fontWeight = FontWeight.Black, fontSize = 16.sp) } }
        }
      }
    }
  }
  // Changing modelId here reseeds options through the remember key above.
  if (modelListOpen) ChoiceList("选择生成模型", models.map { text(it, "id") to text(it, "name") }, modelId, dismiss = { modelListOpen = false }, select = { modelId = it; modelListOpen = false })
  // After storing the chosen value, three passes re-run modelFields and reset any option-bearing
  // field whose stored value is no longer listed to its default or first option. Unlike
  // defaultModelOptions, fields without options are not seeded. Example: picking mode=b may enable
  // a rule that limits size to 1 and 2, so a stored 3 is reset.
  pickingOption?.let { field -> ChoiceList(text(field, "label"), rows(field, "options").map { text(it, "value") to text(it, "label") }, text(options, text(field, "key")), dismiss = { pickingOption = null }, select = { value -> val key = text(field, "key"); options = options.deepCopy().also { it.add(key, (rows(field, "options").first { o -> text(o, "value") == value }.get("value"))) }; repeat(3) { modelFields(config, options).filter { f -> rows(f, "options").isNotEmpty() }.forEach { f -> if (!rows(f, "options").any { it.get("value") == options.get(text(f, "key")) }) options = options.deepCopy().also { o -> o.add(text(f, "key"), f.get("default") ?: rows(f, "options").first().get("value")) } } }; pickingOption = null }) }
  // Offers only candidates whose main version has a non-blank imageUrl, with current material
  // references preselected. On confirm, non-material references stay first, followed by the
  // selected candidates in candidate order. An existing reference is reused so its edits survive,
  // and new ones come from materialReference, with nulls dropped.
  if (projectPicker) SelectDialog("项目参考素材", candidates.filter { text(mainVersion(it), "imageUrl").isNotBlank() }, references.map { text(it, "materialId") }.filter { it.isNotBlank() }, dismiss = { projectPicker = false }) { selected -> references = references.filter { text(it, "materialId").isBlank() } + candidates.filter { selected.contains(text(it, "id")) }.mapNotNull { material -> references.firstOrNull { text(it, "materialId") == text(material, "id") } ?: materialReference(material) } }
}

/**
 * Highlights the choice whose value equals selected. A tap only calls select, so the caller must
 * close the list, and the single button only dismisses.
 */
@Composable
fun ChoiceList(title: String, choices: List<Pair<String, String>>, selected: String, dismiss: () -> Unit, select: (String) -> Unit) {
  AlertDialog(onDismissRequest = dismiss, confirmButton = { TextButton(dismiss) { Text("取消") } }, title = { Text(title) }, text = {
    LazyColumn(Modifier.heightIn(max = 440.dp)) {
      items(choices) { (value, label) ->
        Text(label, color = if (value == selected) accent else ink, fontWeight = if (value == selected) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.fillMaxWidth().clickable { select(value) }.padding(vertical = 12.dp))
      }
    }
  }, containerColor = panel)
}

/**
 * Yields 0 when the key or its max is absent or non-numeric, which also disables that type's
 * upload button.
 */
internal fun maxFor(limits: JsonObject, key: String) = text(obj(limits, key), "max").toIntOrNull() ?: 0
/**
 * Matches mediaType exactly, so entries with another or missing type are not counted.
 */
internal fun countMediaType(references: List<JsonObject>, type: String) = references.count { text(it, "mediaType") == type }

/**
 * A labelled form row of the dialog: the label (with a star when required), the content, and the
 * help line below it when help is not blank.
 */
@Composable
private fun field(label: String, required: Boolean = false, help: String = "", content: @Composable () -> Unit) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(label, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
      if (required) Text(" *", color = danger, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
    content()
    if (help.isNotBlank()) Text(help, color = soft, fontSize = 11.sp)
  }
}

/**
 * A rounded, outlined choice button; primary draws it in the accent colour. While disabled it is
 * dimmed and a tap does nothing.
 */
@Composable
private fun PickButton(label: String, primary: Boolean = false, disabled: Boolean = false, onPick: () -> Unit) {
  Box(Modifier.clip(RoundedCornerShape(14.dp)).background(if (primary) accent.copy(.12f) else Color.Black.copy(.25f)).border(1.dp, if (primary) accent else line, RoundedCornerShape(14.dp)).clickable(!disabled, onClick = onPick).padding(horizontal = 16.dp, vertical = 12.dp)) {
    Text(label, color = if (disabled) soft.copy(.45f) else if (primary) accent else ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
  }
}

/** The running extraction or association, with the seconds waited so far. */
@Composable
private fun ReferenceAnalysisStatus(label: String, seconds: Int) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
    CircularProgressIndicator(Modifier.size(16.dp), color = accent, strokeWidth = 2.dp)
    Text("参考素材$label · 已等待 $seconds 秒，请勿重复提交", color = soft, fontSize = 12.sp)
  }
}

/**
 * The references as a scrolling row of tiles: an image shows its picture, video and audio their
 * kind, each with its name. A tile past its type's max in limits is outlined in red. A reference
 * without a materialId gets a delete mark, and tapping its name renames it through onReplace;
 * material references keep their material's name.
 */
@Composable
private fun ReferenceGrid(references: List<JsonObject>, limits: JsonObject, onDelete: (JsonObject) -> Unit, onReplace: (Int, JsonObject) -> Unit) {
  var renaming by remember { mutableStateOf<Int?>(null) }
  Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
    references.forEachIndexed { index, item ->
      val type = text(item, "mediaType")
      val over = references.take(index + 1).count { text(it, "mediaType") == type } > maxFor(limits, type)
      Column(Modifier.width(84.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(Modifier.size(84.dp).clip(RoundedCornerShape(12.dp)).border(1.dp, if (over) danger else line, RoundedCornerShape(12.dp)).background(Color.Black.copy(.35f)), contentAlignment = Alignment.Center) {
          if (type == "image") Thumbnail(text(item, "url"), text(item, "name"), Modifier.fillMaxSize(), aspectRatio = 1f, aiGenerated = false)
          else Text(if (type == "video") "视频" else if (type == "audio") "音频" else type, color = soft, fontSize = 13.sp, fontWeight = FontWeight.Bold)
          // Material references leave through the project picker, so only the others get the mark.
          if (text(item, "materialId").isBlank()) Text("✕", color = ink, fontSize = 13.sp, modifier = Modifier.align(Alignment.TopEnd).clip(RoundedCornerShape(999.dp)).background(Color.Black.copy(.6f)).clickable { onDelete(item) }.padding(horizontal = 7.dp, vertical = 3.dp))
        }
        Text(text(item, "name").ifBlank { "未命名" }, color = if (over) danger else soft, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.clickable(text(item, "materialId").isBlank()) { renaming = index })
      }
    }
  }
  renaming?.let { index ->
    var name by remember(index) { mutableStateOf(text(references.getOrNull(index), "name")) }
    // The new name goes into a copy, so the caller's list entry is replaced rather than changed.
    AlertDialog(onDismissRequest = { renaming = null }, title = { Text("参考素材名称") }, text = { OutlinedTextField(name, { name = it }, singleLine = true) }, confirmButton = { TextButton({ references.getOrNull(index)?.let { onReplace(index, it.deepCopy().apply { addProperty("name", name.trim()) }) }; renaming = null }, enabled = name.isNotBlank()) { Text("确定", color = accent) } }, dismissButton = { TextButton({ renaming = null }) { Text("取消") } }, containerColor = panel)
  }
}
