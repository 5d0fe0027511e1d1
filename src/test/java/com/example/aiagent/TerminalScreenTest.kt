/*
 * Runs shell commands through the terminal tab and checks the output format, the exit code and
 * stderr of a failure, the blocked dangerous command, an empty field, and the history that
 * survives recreating the activity.
 */
package com.example.aiagent

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalScreenTest : AppTest() {

    /**
     * Types into the field labelled 命令 and presses 运行.
     */
    private fun run(cmd: String) { type("命令", cmd); click("运行") }

    @Test fun runsCommandsAndKeepsTheirHistory() {
        File(workspace, "notes.txt").writeText("x")
        launch()
        tab("终端")
        run("echo hello")
        // Each entry is the command after "> ", followed by its output.
        waitFor("> echo hello\nhello\n")
        run("seq 100000 >&2; echo done") // more error output than a pipe holds, before the output ends
        waitFor("> seq 100000 >&2; echo done\ndone\n")
        run("ls ${workspace.path}")
        waitFor("notes.txt", substring = true)
        run("ls /no/such/dir")
        // ls exits with code 2 for a missing folder; both the code and the stderr text are shown.
        waitFor("❌ 错误码 2:", substring = true)
        waitFor("No such file or directory", substring = true)
        run("rm -rf /")
        // The command is refused without being run.
        waitFor("> rm -rf /\n⚠️ 危险命令被阻止（系统保护）")
        click("运行") // an empty field runs nothing
        waitFor("> rm -rf /\n⚠️ 危险命令被阻止（系统保护）")

        scenario.recreate()
        waitFor("输入消息")
        tab("终端")
        waitFor("rm -rf /")
        // Clicking a history entry puts its command back into the input field.
        click("ls /no/such/dir")
        rule.onNode(hasSetTextAction()).assert(hasText("ls /no/such/dir"))
    }
}
