/*
 * Adapts the view model's openCreatedProject into a callback that takes the created project JSON.
 */
package com.cymedor.android

import com.google.gson.JsonObject

internal fun createdProjectHandler(vm: WorkspaceViewModel): (JsonObject) -> Unit = vm::openCreatedProject
