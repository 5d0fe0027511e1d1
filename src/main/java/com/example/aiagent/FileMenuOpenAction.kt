/*
 * A callable that shows the file menu by setting its shared flag to true.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState

internal class FileMenuOpenAction(private val showMenu: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() {
        showMenu.value = true
    }
}
