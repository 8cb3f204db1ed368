/*
 * Shows the app UI only behind a privacy consent gate, which finishes and removes the task if
 * consent is refused. The view model is obtained through viewModels, so it outlives configuration
 * changes.
 */
package com.cymedor.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.netease.nis.captcha.Captcha
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.netease.nis.captcha.CaptchaConfiguration
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
  private val vm: WorkspaceViewModel by viewModels()
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val consent = PrivacyConsentStore(this)
    setContent {
      CymedorTheme {
        PrivacyGate(consent, ::finishAndRemoveTask) { App(vm) }
      }
    }
  }

  override fun onDestroy() {
    // The captcha instance is destroyed only when consent has been recorded.
    if (PrivacyConsentStore(this).isAccepted()) Captcha.getInstance().destroy()
    super.onDestroy()
  }
}

/*
 * Builds the app's root UI. App reads WorkspaceViewModel's signedIn flag and shows either the
 * login form or the signed-in workspace, which it wraps in a top bar, bottom navigation,
 * snackbars, and progress and error banners. LoginScreen keeps the phone number and code in
 * saveable state, cleans them through LoginFields, and counts down from the ViewModel's SMS
 * deadline. A code request always runs the captcha first, and signing in goes through vm.login.
 * Navigation, loading, error and notice state all come from the ViewModel, so the screen
 * recomposes as they change.
 */
@Composable
fun LoginFields(
  phone: String,
  code: String,
  onPhone: (String) -> Unit,
  onCode: (String) -> Unit,
) {
  // Keep only digits, capped at the expected length of each field.
  val setPhone = remember(onPhone) {
    // Digits are filtered before truncating, so a pasted "138-0013-8000-9" becomes "13800138000".
    // A shorter input is kept as typed.
    { value: String ->
      onPhone(value.filter { it.isDigit() }.take(11))
    }
  }
  // The wrapper is rebuilt only when the onCode reference changes, so NativeField receives the
  // same callback between recompositions otherwise.
  val setCode = remember(onCode) {
    { value: String ->
      onCode(value.filter { it.isDigit() }.take(6))
    }
  }

  NativeField(
    value = phone,
    onChange = setPhone,
    label = "手机号",
    keyboardType = KeyboardType.Phone,
  )
  NativeField(
    value = code,
    onChange = setCode,
    label = "验证码",
    keyboardType = KeyboardType.Number,
  )
}

@Composable
fun LoginScreen(vm: WorkspaceViewModel) {
  val context = LocalContext.current
  // rememberSaveable keeps the typed values across configuration changes and process recreation.
  val phone = rememberSaveable { mutableStateOf("") }
  val code = rememberSaveable { mutableStateOf("") }
  // Countdown: recompute the remaining seconds from the ViewModel's deadline once per second.
  val smsSecs = remember { mutableIntStateOf(0) }
  // Keyed on the deadline, so setting a new deadline cancels the running loop and starts a fresh
  // one. The do-while always runs once, so a past or zero deadline sets 0 and stops.
  LaunchedEffect(vm.smsDeadline) {
    do {
      // Integer division truncates. A deadline 59,600 ms away shows 59, and with under a second
      // left the count shows 0, which ends the loop and re-enables the button.
      smsSecs.intValue = ((vm.smsDeadline - System.currentTimeMillis()) / 1000).coerceAtLeast(0L).toInt()
      delay(1000)
    } while (smsSecs.intValue > 0)
  }

  Column(
    Modifier
      .fillMaxSize()
      .background(canvas)
      .imePadding()
      .verticalScroll(rememberScrollState()),
  ) {
    Image(
      painter = painterResource(R.drawable.login_art),
      contentDescription = null,
      modifier = Modifier
        .fillMaxWidth()
        .height(220.dp),
      contentScale = ContentScale.Crop,
    )
    Column(
      Modifier.padding(24.dp),
      verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
      BrandLogo()
      PageTitle("欢迎来到剧大虾", "让短剧制作，从灵感进入流程")
      LoginFields(
        phone = phone.value,
        code = code.value,
        onPhone = { phone.value = it },
        onCode = { code.value = it },
      )
      // Opens the captcha; the button is only enabled for an 11-digit number.
      val secs = smsSecs.intValue
      // The label shows the countdown until it reaches 0.
      SecondaryButton(
        label = when {
          secs > 0 -> "$secs 秒后重新获取"
          else -> "获取验证码"
        },
        enabled = !vm.busy && secs == 0 && phone.value.length == 11,
      ) {
        // Captcha is initialised again on every tap. The listener gets the phone MutableState
        // itself rather than its value, so it reads the number when verification finishes.
        Captcha.getInstance().init(
          CaptchaConfiguration.Builder()
            .captchaId(vm.captchaId)
            .listener(LoginCaptchaListener(vm, phone))
            .build(context),
        )
        // validate must follow init so that it uses the configuration and listener just set.
        Captcha.getInstance().validate()
      }
      // The 11- and 6-digit requirements match the caps applied in LoginFields, so login is
      // possible only with complete fields.
      ActionButton(
        label = if (vm.busy) "请稍候…" else "登录 / 注册",
        enabled = !vm.busy && phone.value.length == 11 && code.value.length == 6,
        modifier = Modifier.fillMaxWidth(),
      ) {
        vm.login(phone.value, code.value)
      }
      vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
      LegalLinks()
    }
  }
}

@Composable
fun App(vm: WorkspaceViewModel) {
  // Remembered so the snackbar queue survives recomposition.
  val snackbars = remember { SnackbarHostState() }
  // Show each notice from the ViewModel as a snackbar, then clear it.
  LaunchedEffect(vm.notice) {
    // showSnackbar suspends until the snackbar is dismissed or times out. If notice changes first,
    // the effect is cancelled and restarted, and the earlier clearNotice never runs.
    vm.notice?.let {
      snackbars.showSnackbar(it)
      vm.clearNotice()
    }
  }
  // The handler is enabled only off the home screen, so back on HOME, or while signed out, falls
  // through to the default system behaviour.
  BackHandler(vm.signedIn && vm.destination.screen != Screen.HOME) { vm.back() }
  Scaffold(
    topBar = {
      if (vm.signedIn && vm.destination.screen !in listOf(Screen.HOME, Screen.ASSETS)) {
        // No top bar is shown on HOME or ASSETS.
        TopAppBar(
          title = { appBarTitle() },
          navigationIcon = appBarNavigationIcon(vm),
          actions = appBarActions(vm),
          colors = TopAppBarDefaults.topAppBarColors(containerColor = canvas),
        )
      }
    },
    bottomBar = {
      if (vm.signedIn) {
        // Bottom navigation exists only for signed-in users.
        NavigationBar(containerColor = panel) {
          appNavigationItems(vm)
        }
      }
    },
    snackbarHost = { SnackbarHost(snackbars) },
    containerColor = canvas,
  ) { padding ->
    Box(Modifier.padding(padding).fillMaxSize()) {
      if (!vm.signedIn) {
        // While signed out, the login form replaces the whole content area.
        LoginScreen(vm)
      } else {
        Column(Modifier.fillMaxSize()) {
          // Thin indeterminate bar while loading or busy.
          if (vm.loading || vm.busy) {
            // Indeterminate, with no progress value, so it stays until both loading and busy are
            // false.
            LinearProgressIndicator(
              modifier = Modifier.fillMaxWidth(),
              color = brand,
            )
          }
          // ViewModel errors appear above the current screen rather than as a snackbar.
          vm.error?.let {
            Text(
              text = it,
              modifier = Modifier.padding(16.dp),
              color = MaterialTheme.colorScheme.error,
            )
          }
          // Show the current background task, if any, as a banner.
          vm.currentTask()?.let { task ->
            val onDismiss = remember(vm) { vm::taskDismissHandler }
            // The handler is remembered per vm, so the banner keeps the same callback across
            // recompositions.
            TaskActivityBanner(task, onDismiss)
          }
          // A failed background analysis refresh is shown as a quiet notice; blank means none.
          text(vm.data, "analysisRefreshError").takeIf { it.isNotBlank() }?.let {
            // Drawn in the muted colour instead of the error colour, which keeps it apart from
            // vm.error above.
            Text(
              text = it,
              modifier = Modifier.padding(horizontal = 20.dp),
              color = muted,
            )
          }
          // Render the screens unless the first load is still running.
          if (!vm.loading || vm.data.size() > 0) {
            // A fresh composition scope per navigation destination so state from one
            // screen never carries into another.
            key(vm.destination) { WorkspaceScreens(vm) }
          }
        }
      }
    }
  }
}

/** The top bar's title: the brand, since each page draws its own heading. */
@Composable
fun appBarTitle() = BrandLogo()

/** Back to where the user came from. */
fun appBarNavigationIcon(vm: WorkspaceViewModel): @Composable () -> Unit = {
  IconButton(onClick = vm::back) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
}

/** Reloads the current page. */
fun appBarActions(vm: WorkspaceViewModel): @Composable RowScope.() -> Unit = {
  IconButton(onClick = vm::refresh, enabled = !vm.loading) { Icon(Icons.Outlined.Refresh, "刷新") }
}

/** The four main sections; a project's pages count as Projects. */
@Composable
fun RowScope.appNavigationItems(vm: WorkspaceViewModel) {
  val section = when (vm.destination.screen) {
    Screen.HOME, Screen.ASSETS, Screen.PROFILE -> vm.destination.screen
    Screen.TEAMS, Screen.DEVICES, Screen.PURCHASE -> Screen.PROFILE
    else -> Screen.PROJECTS
  }
  listOf(
    Triple(Screen.HOME, "灵感", Icons.Outlined.AutoAwesome),
    Triple(Screen.ASSETS, "资产", Icons.Outlined.PhotoLibrary),
    Triple(Screen.PROJECTS, "项目", Icons.Outlined.Movie),
    Triple(Screen.PROFILE, "我的", Icons.Outlined.Person),
  ).forEach { (screen, label, icon) ->
    NavigationBarItem(
      selected = section == screen,
      onClick = { vm.go(screen) },
      icon = { Icon(icon, null) },
      label = { Text(label) },
      colors = NavigationBarItemDefaults.colors(selectedIconColor = brand, selectedTextColor = brand, indicatorColor = border),
    )
  }
}
