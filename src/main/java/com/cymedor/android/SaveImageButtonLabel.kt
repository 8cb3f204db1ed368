/*
 * Picks the label from savingImage: the in-progress saving text while true, otherwise the
 * download-image text.
 */
package com.cymedor.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.SaveImageButtonLabel(savingImage: Boolean) {
    Text(if (savingImage) "保存中…" else "下载图片")
}
