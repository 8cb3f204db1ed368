/*
 * Refreshes the analysis status once, then every 8 seconds until cancelled.
 */
package com.cymedor.android

import kotlinx.coroutines.delay

internal suspend fun pollAnalysisStatus(vm: WorkspaceViewModel) {
    vm.refreshAnalysisStatus()
    while (true) {
        delay(8000)
        vm.refreshAnalysisStatus()
    }
}
