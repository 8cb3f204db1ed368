/*
 * Holds Compose-observable state for one team's paged, filterable asset list, fetched through the
 * injected request function. bind, filter, search and open change the query and call refresh,
 * which clears results and loads page one; later load calls append further pages. A serial counter
 * ties each launched request to the refresh that started it, so only the newest one writes
 * results, errors or the loading flag.
 */
package com.cymedor.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AssetCenterState(
  private val scope: CoroutineScope,
  private val request: suspend (String, Map<String, String>) -> JsonObject,
  private val onAuthError: (Exception) -> Unit = {},
) {
  var team by mutableStateOf(""); private set
  var type by mutableStateOf("image"); private set
  var keyword by mutableStateOf(""); private set
  var folder by mutableStateOf<JsonObject?>(null); private set
  var assets by mutableStateOf<List<JsonObject>>(emptyList()); private set
  var folders by mutableStateOf<List<JsonObject>>(emptyList()); private set
  var loading by mutableStateOf(false); private set
  var error by mutableStateOf<String?>(null); private set
  var hasMore by mutableStateOf(false); private set
  var total by mutableIntStateOf(0); private set
  private var page = 0
  // Bumped on every refresh so responses from superseded loads are ignored.
  private var serial = 0
  private var job: Job? = null

  // Switching teams resets type, keyword and folder; rebinding the same team does nothing.
  fun bind(value: String) { if (team != value) { team = value; type = "image"; keyword = ""; folder = null; refresh() } }
  fun filter(value: String) { if (type != value) { type = value; folder = null; refresh() } }
  fun search(value: String) { keyword = value.trim(); refresh() }
  // null leaves the open folder for all works again.
  fun open(value: JsonObject?) { folder = value; refresh() }

  fun refresh() {
    // loading is cleared here so the load call below is not blocked by the cancelled request.
    serial += 1; job?.cancel(); assets = emptyList(); folders = emptyList(); page = 0; total = 0; hasMore = false; loading = false; error = null
    load()
  }

  fun load() {
    // Returns early while a request runs, without a team, or when a loaded page left hasMore
    // false.
    if (loading || team.isBlank() || page > 0 && !hasMore) return
    val current = serial
    val next = page + 1
    val currentTeam = team
    val query = buildMap {
      put("type", type); put("page", "$next"); put("pageSize", "30"); put("order", "desc")
      if (keyword.isNotBlank()) put("keyword", keyword)
      folder?.let { put("folderId", it.text("id")) }
    }
    loading = true; error = null
    job = scope.launch {
      try {
        val result = request(currentTeam, query)
        if (current == serial) {
          // distinctBy keeps the first copy of each id when pages overlap.
          assets = (assets + result.rows("assets")).distinctBy { it.text("id") }
          if (next == 1) folders = result.rows("folders")
          page = next
          total = result.obj("pagination").text("total").toIntOrNull() ?: assets.size
          // With total 65, page 2 gives 60 < 65, so more remains; page 3 gives 90, ending paging.
          hasMore = page * 30 < total
        }
      } catch (exception: Exception) {
        // Cancellation is rethrown so a superseded request ends quietly.
        if (exception is CancellationException) throw exception
        if (current == serial) {
          error = exception.message ?: "资产加载失败"
          if (exception is ApiException && exception.code in listOf(401, 1006)) onAuthError(exception)
        }
      } finally {
        if (current == serial) loading = false
      }
    }
  }
}
