/*
 * Formats money amounts and maps payment states to labels, and holds the Compose-observable state
 * of one space's purchase page: products, the space's orders, its pass, the order waiting for
 * payment and the quote being confirmed. Network work runs on the supplied scope through the
 * request callback; a result is applied only while the serial stamp taken at launch is current,
 * so binding another space discards late responses.
 */
package com.cymedor.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonObject
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Rounds half up to two places, for example "3.455" gives "3.46". Unparseable text shows a dash.
 */
fun yuan(value: String) = value.toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP)?.toPlainString() ?: "—"

fun paymentStatus(value: String, demo: Boolean) = when (value) {
  "paid" -> if (demo) "演示完成" else "支付成功"; "cancelled" -> "已取消"; "closed", "expired" -> "已关闭"
  "failed" -> "支付失败"; "unknown" -> "结果待核对"; else -> "等待支付确认"
}

/** Remaining pass time as hours and minutes, e.g. 28_800_000 gives "8 小时 0 分". */
fun millis(value: Long) = "${value / 3_600_000} 小时 ${value / 60_000 % 60} 分"

/**
 * An ISO instant shown as local "yyyy-MM-dd HH:mm"; other text is cut to its first 16 characters
 * with the T replaced, e.g. "2026-05-28 09:30:00" gives "2026-05-28 09:30".
 */
fun shortDate(value: String): String = runCatching {
  DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(value))
}.getOrElse { value.replace('T', ' ').take(16) }

/**
 * request is called as (team, path, body, query); reads pass a null body. Real WeChat payment stays
 * closed: launchWechatPayment refuses and BuildConfig.PAYMENTS_ENABLED is false, so outside demo
 * mode ready stays false.
 */
class PurchaseState(
  private val scope: CoroutineScope,
  private val request: suspend (String, String, JsonObject?, Map<String, String>) -> JsonObject,
  private val onAuthError: (Exception) -> Unit = {},
) {
  val demo = BuildConfig.PAYMENT_DEMO
  private var team by mutableStateOf("")
  var tab by mutableStateOf(""); private set
  var products by mutableStateOf(listOf<JsonObject>()); private set
  var orders by mutableStateOf(listOf<JsonObject>()); private set
  // The space's pass from payment/pass: remaining_ms and passes.
  var order by mutableStateOf(JsonObject()); private set
  // The created order until a settle answers a final status; it blocks a new order meanwhile.
  var pending by mutableStateOf<JsonObject?>(null); private set
  var quote by mutableStateOf<JsonObject?>(null); private set
  var selected by mutableStateOf<JsonObject?>(null)
  var error by mutableStateOf<String?>(null); private set
  // Counts loads and actions in flight; busy while any runs.
  private var running by mutableIntStateOf(0)
  val busy get() = running > 0
  val ready get() = team.isNotBlank() && (demo || BuildConfig.PAYMENTS_ENABLED)
  private var serial = 0
  private var job: Job? = null

  // A new space drops everything of the old one and loads; the same space only takes the tab.
  fun bind(value: String, initial: String) {
    tab = initial
    if (value != team) { serial++; job?.cancel(); team = value; products = emptyList(); orders = emptyList(); order = JsonObject(); pending = null; quote = null; selected = null; error = null; load() }
  }

  // Reloads on each return to the screen unless a load is already running.
  fun resume() { if (job?.isActive != true) load() }

  fun switch(value: String) { tab = value }

  fun choose(product: JsonObject) { selected = product }

  fun dismissQuote() { quote = null }

  fun prepare() { val product = selected ?: return; act("payment/quote", json("productId" to product.text("id"))) { quote = it } }

  // The new order becomes pending. Only outside demo mode is it handed to onPay, whose failure
  // (launchWechatPayment refuses) shows as the error while the order stays pending.
  fun create(onPay: (JsonObject) -> Unit) {
    val product = selected ?: return
    act("payment/orders", json("productId" to product.text("id"))) { quote = null; pending = it; load(); if (!demo) onPay(it) }
  }

  fun completeDemo() { settle("payment/orders/demo-complete") }

  // Demo only: asks the demo completion for the given outcome.
  fun simulate(status: String) { settle("payment/orders/demo-complete", status) }

  fun queryPayment() { settle("payment/orders/query") }

  // Sends the pending order's id; the answered order stays pending until its status is final.
  private fun settle(path: String, status: String? = null) {
    val order = pending ?: return
    val body = json("orderId" to order.text("id")).apply { status?.let { addProperty("status", it) } }
    act(path, body) { result -> pending = result.takeUnless { it.text("status") in listOf("paid", "cancelled", "closed", "expired", "failed") }; load() }
  }

  // Products, the space's orders and its pass, replacing any load still running.
  private fun load() {
    if (team.isBlank()) return
    job?.cancel()
    val current = team; val stamp = serial
    running++; error = null
    job = scope.launch {
      try {
        val list = request(current, "payment/products", null, emptyMap()).rows()
        val history = request(current, "payment/orders", null, emptyMap()).rows()
        val pass = request(current, "payment/pass", null, emptyMap())
        if (stamp == serial) { products = list; orders = history; order = pass }
      } catch (exception: Exception) { if (stamp == serial) failure(exception) } finally { running-- }
    }
  }

  // One POST at a time; done gets the response while the space is still the same.
  private fun act(path: String, body: JsonObject, done: (JsonObject) -> Unit) {
    if (busy) return
    val current = team; val stamp = serial
    running++; error = null
    scope.launch {
      try { val result = request(current, path, body, emptyMap()); if (stamp == serial) done(result) }
      catch (exception: Exception) { if (stamp == serial) failure(exception) } finally { running-- }
    }
  }

  // As in InspirationState: cancellation keeps propagating, codes 401 and 1006 also reach onAuthError.
  private fun failure(exception: Exception) { if (exception is CancellationException) throw exception; if (exception is ApiException && exception.code in listOf(401, 1006)) onAuthError(exception); error = exception.message ?: "请求失败，请重试" }
}
