/*
 * Shows the selection dialog body in a full-screen surface on the canvas colour, tagged for UI
 * tests. It passes its filtered and full item lists, query, category, chosen set and dismiss and
 * submit callbacks to SelectDialogBody unchanged.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.google.gson.JsonObject

/**
 * The MutableState fields belong to the caller, so edits made inside the body show up there.
 */
internal class SelectDialogSurface(
    private val filtered: List<JsonObject>,
    private val key: String,
    private val label: String,
    private val title: String,
    private val dismiss: () -> Unit,
    private val query: MutableState<String>,
    private val category: MutableState<String>,
    private val values: List<JsonObject>,
    private val chosen: MutableState<Set<String>>,
    private val submit: (List<String>) -> Unit
) {
    @Composable
    operator fun invoke() {
        // The "material-picker" tag lets tests find the dialog root.
        Surface(Modifier.fillMaxSize().testTag("material-picker"), color = canvas) {
            SelectDialogBody(filtered, key, label, title, dismiss, query, category, values, chosen, submit)
        }
    }
}

/**
 * The picker itself: a search field, the type tabs, a grid of selectable items and a confirm
 * button that returns the chosen ids in the order of values.
 */
@Composable
private fun SelectDialogBody(
    filtered: List<JsonObject>,
    key: String,
    label: String,
    title: String,
    dismiss: () -> Unit,
    query: MutableState<String>,
    category: MutableState<String>,
    values: List<JsonObject>,
    chosen: MutableState<Set<String>>,
    submit: (List<String>) -> Unit
) {
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(dismiss) { Text("关闭") }
        }
        NativeField(query.value, { query.value = it }, "搜索素材")
        NativeTabs(listOf("all" to "全部", "roles" to "角色", "scenes" to "场景", "props" to "道具"), category.value) { category.value = it }
        val cell = SelectItemCell(filtered, key, label, chosen)
        LazyVerticalGrid(GridCells.Adaptive(120.dp), Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            items(filtered.size, key = { filtered[it].text(key) }) { cell(this, it) }
        }
        ActionButton("确认选择（${chosen.value.size}）", modifier = Modifier.fillMaxWidth()) {
            submit(values.map { it.text(key) }.filter { it in chosen.value })
            dismiss()
        }
    }
}
