/*
 * Covers the workspace tab: the sorted listing with sizes, folder navigation, and viewing,
 * editing, deleting and renaming through long-press menus. It also covers reading a large file
 * across its chunk boundary, a file that cannot be read, and an APK report sent on to the chat.
 * openFiles fills the workspace with one folder and two files and then launches, so the screen
 * tests start from the same listing.
 */
package com.example.aiagent

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileScreenTest : AppTest() {

    private fun openFiles(providers: List<ProviderConfig> = emptyList()) {
        // b.txt is written before a.txt, so the sorted order shown cannot come from creation
        // order. The two files are 5 and 6 bytes long.
        File(workspace, "sub").mkdir()
        File(workspace, "b.txt").writeText("bravo")
        File(workspace, "a.txt").writeText("alpha!")
        launch(providers = providers, activeModel = "m-a")
        tab("工作区")
    }

    private fun menu(item: String, action: String) {
        // A long press opens the item's menu; the action is then clicked by its label.
        rule.onNodeWithText(item).performSemanticsAction(SemanticsActions.OnLongClick)
        click(action)
    }

    /**
     * Gathers the text of every file or folder node in tree order; the "📂 .." parent entry carries
     * neither icon, so it is left out.
     */
    private fun names() = rule.onAllNodes(hasText("📄", true) or hasText("📁", true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].first().text }

    @Test fun listsSortedWithSizesAndNavigatesFolders() {
        openFiles()
        // a.txt comes first even though it was written second.
        assertEquals(listOf("📄 a.txt", "📄 b.txt", "📁 sub"), names())
        // Sizes are in bytes: "alpha!" is 6 and "bravo" is 5.
        rule.onNodeWithText("6B").assertExists()
        rule.onNodeWithText("5B").assertExists()
        click("📁 sub")
        // The screen shows the current path, so waiting for the sub folder's path confirms the
        // navigation.
        waitFor(File(workspace, "sub").path)
        assertEquals(emptyList<String>(), names())
        click("📂 .. (上级)")
        waitFor(workspace.path)
        assertEquals(3, names().size)
    }

    @Test fun viewsEditsAndSavesAFile() {
        openFiles()
        click("📄 a.txt")
        waitFor("alpha!")
        click("关闭")
        menu("📄 a.txt", "编辑")
        waitFor("保存")
        rule.onNode(hasSetTextAction()).performTextReplacement("changed text")
        click("保存")
        assertEquals("保存成功", toast())
        assertEquals("changed text", File(workspace, "a.txt").readText())
        // "changed text" is 12 bytes, so this shows the listing refreshed after the save.
        waitFor("12B")
    }

    @Test fun deletesAndRenames() {
        openFiles()
        menu("📄 a.txt", "删除")
        assertEquals("已删除", toast())
        assertFalse(File(workspace, "a.txt").exists())
        rule.waitUntil(10_000) { "📄 a.txt" !in names() }
        menu("📁 sub", "移动到...")
        // This action renames the entry to its name plus "_rename".
        assertEquals("已重命名为 sub_rename", toast())
        waitFor("📁 sub_rename")
    }

    @Test fun aCharacterAcrossTheOneMegabyteReadChunksStaysWhole() {
        // There are 1048575 ASCII bytes, so é's two UTF-8 bytes fall at offsets 1048575 and
        // 1048576, one on each side of the first 1 MiB boundary.
        val text = "a".repeat(1024 * 1024 - 1) + "é中文"
        val file = File(workspace, "big.txt").apply { writeText(text) }
        assertEquals(text, runBlocking { FileManager.readLargeFile(file) })
    }

    @Test fun aFileThatCannotBeReadSaysSo() {
        // A symlink to a missing target is listed like a file, but reading it fails.
        Files.createSymbolicLink(File(workspace, "gone.txt").toPath(), File(workspace, "missing").toPath())
        openFiles()
        click("📄 gone.txt")
        rule.waitUntil(5_000) { toast()?.startsWith("读取失败: ") == true }
    }

    @Test fun analysesAnApkAndSendsTheReportToTheChat() {
        // Only the first library, the arm64 libm, goes into this APK.
        buildApk(File(workspace, "app.apk"), tmp.newFile("classes.dex"), apkLibs.take(1))
        openFiles(listOf(stubProvider()))
        menu("📄 app.apk", "分析")
        waitFor("总计 DEX: 1 个, 总类: 2, 总方法: 5", substring = true)
        click("发送给 AI")
        assertEquals("已发送给 AI 分析", toast())
        tab("AI对话")
        // The report is sent as a single message starting with 请分析以下 APK 反编译信息, which Stub echoes
        // back with a count of 1.
        waitFor("[stub-a] 1 条消息，你说：请分析以下 APK 反编译信息", substring = true)
    }
}
