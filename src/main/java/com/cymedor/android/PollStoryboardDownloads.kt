/*
 * The loop never ends by itself; only cancelling the calling coroutine, which makes delay throw,
 * stops it.
 */
package com.cymedor.android

import kotlinx.coroutines.delay

/** Refreshes storyboard downloads right away and then every 5 s. */
internal suspend fun pollStoryboardDownloads(vm: WorkspaceViewModel) {
    vm.refreshStoryboardDownloads()
    while (true) {
        delay(5000L)
        vm.refreshStoryboardDownloads()
    }
}
