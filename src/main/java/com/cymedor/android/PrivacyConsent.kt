/*
 * Gates app content behind a consent dialog and shows bundled legal texts in full-screen dialogs.
 * PrivacyGate reads the store's accepted flag and renders content directly once it is true.
 * Otherwise it draws a blank surface under an AlertDialog whose accept button flips local state
 * only when store.accept() reports success. PrivacyGate and LegalLinks each hold a nullable
 * LegalDocument state: setting it opens LegalDocumentDialog, and that dialog's close callback
 * resets it to null.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

const val PRIVACY_CONSENT_VERSION = "2026-05-28-android-notice-1"

@Composable
fun PrivacyGate(
    store: PrivacyConsentStore,
    onDecline: () -> Unit,
    content: @Composable () -> Unit
) {
    // Keyed on store, so only a different store instance re-reads isAccepted. Later changes to the
    // stored flag are not observed here; accepted becomes true only through the confirm button
    // below.
    var accepted by remember(store) { mutableStateOf(store.isAccepted()) }
    // Non-null while a legal text is open. It both shows LegalDocumentDialog and hides the consent
    // dialog.
    var document by remember { mutableStateOf<LegalDocument?>(null) }
    // Holds the save-failure message. Nothing clears it, but a later successful accept replaces
    // the whole dialog with content.
    var error by remember { mutableStateOf<String?>(null) }
    if (accepted) {
        content()
        return
    }
    // Empty full-screen surface behind the dialog, so no app content shows before consent.
    Surface(modifier = Modifier.fillMaxSize(), color = Canvas) {}
    // The consent dialog is hidden while a legal document is open.
    if (document == null) {
        // Back presses route to onDecline. Clicks outside do nothing, because
        // dismissOnClickOutside is false.
        AlertDialog(
            onDismissRequest = onDecline,
            title = { Text("欢迎使用君大侠") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "继续使用前，请阅读并同意《隐私政策》和《用户协议》。未成年人应在监护人陪同下阅读并使用。",
                        color = InkSoft
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        TextButton(onClick = { document = LegalDocument.PRIVACY }) { Text("隐私政策") }
                        TextButton(onClick = { document = LegalDocument.TERMS }) { Text("用户协议") }
                    }
                    error?.let { Text(it, color = GuColor) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (store.accept()) {
                        // Set only when the store confirms the save, so a failed write keeps the
                        // user at the gate.
                        accepted = true
                    } else {
                        error = "无法保存您的选择，请重试"
                    }
                }) { Text("同意并继续") }
            },
            dismissButton = { TextButton(onClick = onDecline) { Text("不同意并退出") } },
            modifier = Modifier.testTag("privacy-consent"),
            containerColor = Panel,
            properties = DialogProperties(dismissOnClickOutside = false)
        )
    }
    // Closing the document sets it back to null, and the consent dialog reappears with any earlier
    // error still shown.
    document?.let { selected ->
        LegalDocumentDialog(selected) { document = null }
    }
}

@Composable
fun LegalLinks() {
    // Each LegalLinks call keeps its own open-document state, independent of PrivacyGate.
    var document by remember { mutableStateOf<LegalDocument?>(null) }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
        TextButton(onClick = { document = LegalDocument.PRIVACY }) { Text("隐私政策") }
        TextButton(onClick = { document = LegalDocument.TERMS }) { Text("用户协议") }
    }
    document?.let { selected ->
        LegalDocumentDialog(selected) { document = null }
    }
}

@Composable
fun LegalDocumentDialog(document: LegalDocument, onClose: () -> Unit) {
    val context = LocalContext.current
    // Keyed on document, so the asset is read once per document, synchronously during composition.
    // A failure opening the asset is not caught here.
    val text = remember(document) {
        context.assets.open(document.asset).bufferedReader().use { it.readText() }
    }
    // usePlatformDefaultWidth = false lets the Surface below fill the whole screen instead of the
    // default dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        Surface(modifier = Modifier.fillMaxSize().testTag("legal-document"), color = Canvas) {
            Column(modifier = Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        document.title,
                        modifier = Modifier.weight(1f),
                        color = Ink,
                        style = MaterialTheme.typography.titleLarge
                    )
                    TextButton(onClick = onClose) { Text("关闭") }
                }
                // Only the body text scrolls, so the title row and its close button stay in view
                // on long documents.
                Text(
                    text,
                    modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    color = InkSoft,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
