/*
 * Shared Compose building blocks for the app's dark look: a fixed palette, a theme wrapper, and
 * small widgets such as cards, buttons, fields, badges, tabs, thumbnails and dialogs. Many widgets
 * read the palette constants directly instead of going through the theme, so changing a constant
 * restyles them even outside CymedorTheme. CymedorTheme still has to wrap the tree so the Material
 * colors, shapes, type styles and white content color reach Material components. The dialogs keep
 * their edit state in remembered Compose state and return results only through callbacks.
 * FormDialog builds each field from NativeField or NativeTabs, and Thumbnail retries a failed
 * resized image with its original URL.
 */
package com.cymedor.android

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.BorderStroke
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.google.gson.JsonObject

/**
 * Palette shared by the theme and by widgets that use these values directly, such as Panel for
 * card and field backgrounds, Border for outlines and Muted for secondary text.
 */
val Brand = Color(0xFF89F04C)
val Canvas = Color(0xFF111111)
val Panel = Color(0xFF202020)
val Border = Color(0xFF343434)
val Muted = Color(0xFFA0A0A0)
val Ink = Color.White
val InkSoft = Color(0xFFCFCFCF)
val GuColor = Color(0xFFFF7169)

@Composable
fun CymedorTheme(content: @Composable () -> Unit) {
  // A dark scheme that uses Canvas for both background and surface, so plain Surfaces blend into
  // the page and cards stand out only through Panel and Border.
  val scheme = darkColorScheme(
    primary = Brand,
    onPrimary = Canvas,
    secondary = InkSoft,
    background = Canvas,
    onBackground = Color.White,
    surface = Canvas,
    onSurface = Color.White,
    surfaceVariant = Panel,
    onSurfaceVariant = InkSoft,
    error = danger,
    outline = Border,
  )
  // Provided as LocalContentColor below, so Text and Icon outside any Surface default to white
  // rather than the framework's default content color.
  val neutralBodyText = Color.White
  MaterialTheme(
    colorScheme = scheme,
    shapes = Shapes(small = RoundedCornerShape(8.dp), medium = RoundedCornerShape(12.dp), large = RoundedCornerShape(20.dp)),
    typography = Typography(
      titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 22.sp),
      titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp),
      bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 23.sp),
      bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 21.sp),
    ),
  ) {
    // Wraps content inside MaterialTheme so the override applies to everything the caller places
    // in the theme.
    CompositionLocalProvider(LocalContentColor provides neutralBodyText) {
      content()
    }
  }
}

@Composable
fun BrandLogo() {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // The drawable is fixed at 32dp and sits 8dp from the wordmark because of the Row's spacedBy.
    Image(painterResource(R.drawable.brand_logo), "星影工坊标志", Modifier.size(32.dp))
    Text("星影工坊", fontSize = 21.sp, fontWeight = FontWeight.Bold)
  }
}

@Composable
fun SurfaceCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
  // Fills the width the caller allows. Any caller modifier is applied before fillMaxWidth, so
  // padding passed in still takes effect.
  Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Panel, border = BorderStroke(1.dp, Border)) {
    // Children are stacked with 12dp between them inside 16dp padding, so callers should not add
    // their own separators.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
  }
}

@Composable
fun PageTitle(title: String, subtitle: String = "") {
  Text(title, style = MaterialTheme.typography.titleLarge)
  // A blank or whitespace-only subtitle is skipped entirely, so no empty line is left.
  if (subtitle.isNotBlank()) Text(subtitle, color = Muted)
}

@Composable
fun ActionButton(label: String, icon: ImageVector? = null, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
  Button(onClick = onClick, enabled = enabled, modifier = modifier, shape = RoundedCornerShape(10.dp), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)) {
    // When an icon is given, it is 18dp with a 6dp gap before the label. Passing null gives a
    // text-only button with the same padding.
    icon?.let {
      Icon(it, null, Modifier.size(18.dp))
      Spacer(Modifier.width(6.dp))
    }
    Text(label, fontWeight = FontWeight.Medium)
  }
}

@Composable
fun SecondaryButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
  OutlinedButton(onClick = onClick, enabled = enabled, shape = RoundedCornerShape(10.dp), border = BorderStroke(1.dp, Border)) {
    // The label color is set explicitly, so a disabled button shows Muted text instead of the
    // Material disabled color.
    Text(label, color = if (enabled) InkSoft else Muted)
  }
}

@Composable
fun EmptyState(title: String, subtitle: String = "", icon: ImageVector = Icons.Outlined.FolderOpen) {
  Column(
    Modifier.fillMaxWidth().padding(vertical = 42.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    // The icon defaults to an open folder. A blank subtitle is dropped, as in PageTitle.
    Icon(icon, null, Modifier.size(42.dp), tint = Muted)
    Text(title, fontWeight = FontWeight.Medium)
    if (subtitle.isNotBlank()) Text(subtitle, Modifier.padding(horizontal = 12.dp), color = Muted)
  }
}

@Composable
fun NativeField(
  value: String,
  onChange: (String) -> Unit,
  label: String,
  multiline: Boolean = false,
  keyboardType: KeyboardType = KeyboardType.Text,
  modifier: Modifier = Modifier,
) {
  // The field is fully controlled: it shows only the value passed in, so onChange must write back
  // into caller state or typing has no effect.
  OutlinedTextField(
    value = value,
    onValueChange = onChange,
    label = { Text(label) },
    singleLine = !multiline,
    minLines = if (multiline) 4 else 1,
    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    shape = RoundedCornerShape(10.dp),
    colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Panel, unfocusedContainerColor = Panel, focusedBorderColor = Brand, unfocusedBorderColor = Border),
    modifier = modifier.fillMaxWidth(),
  )
}

@Composable
fun StatusBadge(value: String) {
  // A blank status renders nothing at all, so callers can pass an empty value without a guard.
  if (value.isBlank()) return
  val label = statusLabel(value)
  // The color is chosen from the raw code, not the label: "completed", "approved" and "active" use
  // Brand, "failed" and "rejected" use red, and any other code, including unknown ones, uses
  // amber.
  val color = when (value) {
    "completed", "approved", "active" -> Brand
    "failed", "rejected" -> GuColor
    else -> warn
  }
  // The background is the same hue at 10% alpha behind full-strength text, so each badge is tinted
  // to match its state.
  Surface(shape = RoundedCornerShape(6.dp), color = color.copy(alpha = .10f)) {
    Text(label, Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = color, fontSize = 12.sp)
  }
}

@Composable fun AiGeneratedBadge(modifier: Modifier = Modifier) {
  Surface(modifier, shape = RoundedCornerShape(4.dp), color = Color.Black.copy(alpha = .68f)) {
    AiGeneratedBadgeLabel()
  }
}

/**
 * Can only be called inside a Box. It pins the badge to the bottom-end corner, 8dp in from each
 * edge.
 */
@Composable fun BoxScope.AiGeneratedOverlay() {
  AiGeneratedBadge(Modifier.align(Alignment.BottomEnd).padding(8.dp))
}

/**
 * Unknown keys fall through to the raw value, so an unmapped status such as "archived" is
 * displayed as is rather than left blank. The map is built again on every call.
 */
fun statusLabel(value: String) = mapOf(
  "pending" to "待处理",
  "production" to "制作中",
  "uploaded" to "已上传",
  "completed" to "已完成",
  "approved" to "已通过",
  "rejected" to "已驳回",
  "failed" to "失败",
  "processing" to "生成中",
  "active" to "进行中",
  "disabled" to "已关闭",
  "roles" to "角色",
  "scenes" to "场景",
  "props" to "道具",
)[value] ?: value

@Composable
fun Thumbnail(
  url: String,
  description: String,
  modifier: Modifier = Modifier,
  aspectRatio: Float = 1.4f,
  large: Boolean = false,
  aiGenerated: Boolean = true,
) {
  val ctx = LocalContext.current
  // The request width is 1280 for large images and 640 otherwise, and it is recomputed only when
  // url or large changes.
  val thumb = remember(url, large) { thumbnailUrl(url, if (large) 1280 else 640) }
  // Keyed on url and large, so a new image starts again from the resized version instead of
  // keeping an earlier failure.
  var failed by remember(url, large) { mutableStateOf(false) }
  // When failed flips, the request is rebuilt and Coil loads the original url in place of thumb.
  val model = remember(url, thumb, failed) {
    ImageRequest.Builder(ctx).data(if (failed) url else thumb).build()
  }
  // Height follows from width: at the default 1.4 ratio, a 280dp-wide slot is 200dp tall.
  Box(modifier.fillMaxWidth().aspectRatio(aspectRatio)) {
    // A blank url never reaches Coil. It shows the placeholder drawable fitted on a dark fill,
    // with no AI badge.
    if (url.isBlank()) {
      Image(painterResource(R.drawable.empty_cover), description, Modifier.fillMaxSize().background(Color(0xFF262626)), contentScale = ContentScale.Fit)
    } else {
      AsyncImage(
        model,
        description,
        Modifier.fillMaxSize(),
        placeholder = painterResource(R.drawable.empty_cover),
        error = painterResource(R.drawable.empty_cover),
        // If the thumbnail fails, retry once with the original URL.
        onError = { if (!failed && url != thumb) failed = true },
        contentScale = ContentScale.Crop,
      )
      // The badge is added after the image, so it draws on top of it.
      if (aiGenerated) AiGeneratedOverlay()
    }
  }
}

@Composable
fun NativeTabs(items: List<Pair<String, String>>, selected: String, onChange: (String) -> Unit) {
  Row(
    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // Each pair is a value and a label. Selection compares only the value, so two items with the
    // same value are highlighted together.
    items.forEach { (value, label) ->
      FilterChip(
        selected = selected == value,
        onClick = { onChange(value) },
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
          selectedContainerColor = Border,
          selectedLabelColor = Color.White,
        ),
      )
    }
  }
}

@Composable
fun FormDialog(form: NativeForm, busy: Boolean, dismiss: () -> Unit) {
  // One state entry per field key, seeded from each field's initial value and reset only when a
  // different form object is passed. If keys are duplicated, the last field's initial value wins.
  val values = remember(form) { mutableStateMapOf(*form.fields.map { it.key to it.initial }.toTypedArray()) }
  var error by remember(form) { mutableStateOf("") }
  AlertDialog(
    onDismissRequest = { if (!busy) dismiss() },
    confirmButton = formDialogConfirm(
      busy = busy,
      form = form,
      values = values,
      error = error,
      setError = { error = it },
      dismiss = dismiss,
    ),
    dismissButton = { TextButton(onClick = dismiss, enabled = !busy) { FormDialogCancelLabel() } },
    title = { Text(form.title) },
    text = {
      Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The form message is shown above the fields only when it is not blank.
        if (form.message.isNotBlank()) Text(form.message)
        form.fields.forEach {
          // Fields without choices become text inputs, and number fields get a numeric keyboard.
          // Fields with choices become a labelled chip row whose selected value is stored under
          // the same key.
          if (it.choices.isEmpty()) {
            NativeField(values[it.key].orEmpty(), { value -> values[it.key] = value }, it.label, multiline = it.multiline, keyboardType = if (it.number) KeyboardType.Number else KeyboardType.Text)
          } else {
            Text(it.label, color = Muted)
            NativeTabs(it.choices, values[it.key].orEmpty()) { value -> values[it.key] = value }
          }
        }
        // The error is shown below the fields. It is set through the setError callback given to
        // formDialogConfirm and is cleared when a new form arrives.
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
      }
    },
    containerColor = Panel,
  )
}

@Composable
fun SelectDialog(
  title: String,
  values: List<JsonObject>,
  selected: List<String>,
  idKey: String = "id",
  nameKey: String = "name",
  dismiss: () -> Unit,
  submit: (List<String>) -> Unit,
) {
  // These states are remembered without keys, so chosen is seeded from selected only on first
  // composition. Later changes to selected do not reset it while the dialog stays in the
  // composition.
  var chosen by remember { mutableStateOf(selected.toSet()) }
  var query by remember { mutableStateOf("") }
  var type by remember { mutableStateOf("all") }
  // Recomputed on every recomposition. With type "all", only the name filter applies, and an empty
  // query matches every item because contains("") is true.
  val filtered = values.filter {
    (type == "all" || it.text("type") == type) && it.text(nameKey).contains(query, ignoreCase = true)
  }
  // Turning off platform width and window fitting lets the dialog content size itself, up to the
  // full screen.
  Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
    // Receives both the full list and the filtered list, along with setters for all three pieces
    // of state, so that composable drives every change.
    SelectDialogContent(
      title = title,
      values = values,
      filtered = filtered,
      idKey = idKey,
      nameKey = nameKey,
      chosen = chosen,
      setChosen = { chosen = it },
      query = query,
      setQuery = { query = it },
      type = type,
      setType = { type = it },
      dismiss = dismiss,
      submit = submit,
    )
  }
}

@Composable
private fun AiGeneratedBadgeLabel() {
  Text("AI生成", Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = Color.White, fontSize = 10.sp)
}

/** A resized variant of an http(s) image address; any other value is returned as it is. */
fun thumbnailUrl(url: String, width: Int): String =
  if (!url.startsWith("http")) url else url + (if ('?' in url) "&" else "?") + "w=$width"

/**
 * FormDialog's confirm button. A blank required field shows its message through setError;
 * otherwise every field's value goes to form.submit as one JsonObject and the dialog closes.
 */
private fun formDialogConfirm(
  busy: Boolean,
  form: NativeForm,
  values: Map<String, String>,
  error: String,
  setError: (String) -> Unit,
  dismiss: () -> Unit,
): @Composable () -> Unit = {
  TextButton(enabled = !busy, onClick = {
    val missing = form.fields.firstOrNull { it.required && values[it.key].isNullOrBlank() }
    if (missing != null) {
      setError("请填写${missing.label}")
    } else {
      form.submit(JsonObject().apply { form.fields.forEach { addProperty(it.key, values[it.key].orEmpty()) } })
      dismiss()
    }
  }) { Text(form.confirmLabel) }
}

@Composable
private fun FormDialogCancelLabel() = Text("取消")

@Composable
private fun SelectDialogContent(
  title: String,
  values: List<JsonObject>,
  filtered: List<JsonObject>,
  idKey: String,
  nameKey: String,
  chosen: Set<String>,
  setChosen: (Set<String>) -> Unit,
  query: String,
  setQuery: (String) -> Unit,
  type: String,
  setType: (String) -> Unit,
  dismiss: () -> Unit,
  submit: (List<String>) -> Unit,
) = SelectDialogSurface(filtered, idKey, nameKey, title, dismiss, state(query, setQuery), state(type, setType), values, state(chosen, setChosen), submit)()

/** A MutableState view of a value that the caller keeps, written back through set. */
internal fun <T> state(current: T, set: (T) -> Unit): MutableState<T> = object : MutableState<T> {
  override var value: T
    get() = current
    set(next) = set(next)
  override fun component1() = current
  override fun component2() = set
}
