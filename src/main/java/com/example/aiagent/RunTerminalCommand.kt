/*
 * Runs a command through TerminalExecutor and writes the command, prefixed with "> ", followed by
 * its result into the shared output state.
 */
package com.example.aiagent

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runTerminalCommand(
    cmd: String,
    output: MutableState<String>,
) {
    val result = TerminalExecutor.execute(cmd)
    // The output state is updated on the main dispatcher.
    withContext(Dispatchers.Main) {
        output.value = "> $cmd\n$result"
    }
}
