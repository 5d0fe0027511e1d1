package com.example.aiagent

object TerminalExecutor {

    // 危险命令黑名单
    private val dangerousCommands = listOf(
        "rm -rf /", "rm -rf /*", "dd if=", "mkfs",
        "format", ":(){ :|:& };:", "fork bomb",
        "chmod 777 /", "chown -R"
    )

    fun execute(command: String): String {
        if (dangerousCommands.any { command.contains(it) }) {
            return "⚠️ 危险命令被阻止（系统保护）"
        }

        return try {
            val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", command))
            // Drain the pipes before waiting so a large output cannot block the process
            val output = process.inputStream.bufferedReader().readText()
            val error = process.errorStream.bufferedReader().readText()
            val exitCode = process.waitFor()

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
