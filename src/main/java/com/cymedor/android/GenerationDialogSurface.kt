/*
 * Wraps the generation dialog's content in a full-screen Material 3 surface, holding the state and
 * callbacks that content needs and passing them through unchanged. Calling an instance draws the
 * surface and leaves all layout and behavior to GenerationDialogContent. MutableState fields are
 * shared by reference, so writes made inside the content reach their owner.
 */
package com.cymedor.android

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.google.gson.JsonObject

/**
 * Plain fields are fixed per instance, so changed values need a new instance; only the
 * MutableState holders update in place.
 */
private class GenerationDialogSurface(private val busy: Boolean, private val referenceTaskRunning: Boolean, private val extractingReferences: Boolean, private val dismiss: () -> Unit, private val chooseModel: MutableState<Boolean>, private val model: JsonObject, private val tab: MutableState<String>, private val refs: MutableState<List<JsonObject>>, private val associationSeconds: MutableIntState, private val prompt: MutableState<String>, private val config: JsonObject, private val extract: ((JsonObject) -> Unit) -> Unit, private val limits: JsonObject, private val associate: (String, (JsonObject) -> Unit) -> Unit, private val associating: Boolean, private val allowProjectMaterials: Boolean, private val options: MutableState<JsonObject>, private val chooseField: MutableState<JsonObject?>, private val associationNotice: MutableState<String?>, private val mediaType: MutableState<String>, private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>, private val chooseMaterials: MutableState<Boolean>, private val uploadError: String?, private val submit: (JsonObject) -> Unit, private val modelId: MutableState<String>, private val closeOnSubmit: Boolean, private val error: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        // The "generation-screen" tag lets UI tests find this screen.
        Surface(modifier = Modifier.fillMaxSize().testTag("generation-screen"), color = canvas) {
            // Arguments follow the constructor's order; several share types, so a swap would still
            // compile but mix values up.
            GenerationDialogContent(busy, referenceTaskRunning, extractingReferences, dismiss, chooseModel, model, tab, refs, associationSeconds, prompt, config, extract, limits, associate, associating, allowProjectMaterials, options, chooseField, associationNotice, mediaType, picker, chooseMaterials, uploadError, submit, modelId, closeOnSubmit, error)()
        }
    }
}
