/*
 * Runs a command through sh -c after a substring blocklist check. It returns stdout, or the exit
 * code with stderr, or the exception message, as one string.
 */
package com.example.aiagent

import kotlin.concurrent.thread

object TerminalExecutor {

    // 危险命令黑名单
    private val dangerousCommands = listOf(
        "rm -rf /", "rm -rf /*", "dd if=", "mkfs",
        "format", ":(){ :|:& };:", "fork bomb",
        "chmod 777 /", "chown -R"
    )

    fun execute(command: String): String {
        // Any blocklisted substring anywhere in the command rejects it before a process is
        // started.
        if (dangerousCommands.any { command.contains(it) }) {
            return "⚠️ 危险命令被阻止（系统保护）"
        }

        return try {
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
            // Drain both pipes at once before waiting, so a large output on either cannot block it
            var error = ""
            val errorReader = thread { error = process.errorStream.bufferedReader().use { it.readText() } }
            val output = process.inputStream.bufferedReader().use { it.readText() }
            // Joining makes sure the thread has finished assigning error before it is read below.
            errorReader.join()
            val exitCode = process.waitFor()
            process.destroy()

            // Exit code 0 with empty stdout gives a fixed success message. Any other code shows
            // stderr, or stdout when stderr is empty.
            if (exitCode == 0) {
                if (output.isEmpty()) "执行成功（无输出）" else output
            } else {
                "❌ 错误码 $exitCode:\n${if (error.isEmpty()) output else error}"
            }
        } catch (e: Exception) {
            "⚠️ 异常: ${e.message}"
        }
    }
}
