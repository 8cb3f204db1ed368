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
