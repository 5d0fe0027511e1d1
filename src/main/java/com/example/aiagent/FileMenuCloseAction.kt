/*
 * A callable that hides the file menu by setting its shared flag to false.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

internal class FileMenuCloseAction(private val showMenu: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() {
        showMenu.value = false
    }
}
