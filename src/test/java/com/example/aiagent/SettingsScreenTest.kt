/*
 * Drives the settings tab: adding a preset provider and refreshing its models from Stub, and
 * renaming, testing, choosing and deleting a model. It also covers resetting and restoring the
 * provider backup, setting the workspace path by typing or through the document-tree picker, and
 * the search engine. The tall screen qualifier keeps every section on screen, so nodes can be
 * clicked without scrolling. Results are checked both on screen and in DataStore, and some tests
 * recreate the activity to show that the stored values are what it reloads.
 */
package com.example.aiagent

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Answers a query of a document in a picked tree with one row; as in a documents provider, the bare tree is no match. */
class TreeProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        if (uri.pathSegments.getOrNull(2) != "document") throw UnsupportedOperationException("Unsupported Uri $uri")
        else MatrixCursor(arrayOf("document_id")).apply { addRow(arrayOf("primary:Projects")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1800dp")
class SettingsScreenTest : AppTest() {

    /**
     * index chooses among nodes with the same label, such as the second provider's fields once a
     * preset has been added.
     */
    private fun edit(label: String, text: String, index: Int = 0) =
        rule.onAllNodesWithText(label)[index].performTextReplacement(text)

    /**
     * Reads the stored provider list after the main looper has run the app's pending saves.
     */
    private fun stored() = stored { loadProviders() }

    @Test fun addsAPresetProviderAndRefreshesItsModels() {
        launch()
        tab("设置")
        click("添加服务商")
        // The preset is added as a second provider, after the default one, so its fields and
        // buttons are at index 1.
        click("DeepSeek")
        waitFor("deepseek-chat")
        // Points the new provider at Stub so that the refresh can reach it.
        edit("Base URL", Stub.baseUrl, 1)
        edit("API Key", Stub.KEY, 1)
        rule.onAllNodesWithText("保存服务商")[1].performClick()
        rule.onAllNodesWithText("刷新")[1].performClick()
        // Stub serves two models, which gives the count of 2 in the toast.
        rule.waitUntil(10_000) { toast() == "刷新成功，共 2 个模型" }
        waitFor("stub-b")
        // Stored index 1 is the added provider; its model list must now be exactly the two that
        // Stub served.
        rule.waitUntil(5_000) { stored()[1].models.map { it.name } == listOf("stub-a", "stub-b") }

        // The refreshed models still show after recreate, so they came from storage.
        scenario.recreate()
        waitFor("输入消息")
        tab("设置")
        waitFor("stub-b")
    }

    @Test fun renamesTestsChoosesAndDeletesAModel() {
        launch(providers = listOf(stubProvider().apply { models[0].name = "stub-x" }))
        tab("设置")
        // Finds the model's name field by its current text and renames it to a model Stub serves.
        rule.onNode(hasSetTextAction() and hasText("stub-x")).performTextReplacement("stub-a")
        click("保存")
        assertEquals("模型已保存", toast())
        click("测试")
        rule.waitUntil(10_000) { toast() == "✅ 连接成功" }
        // The model's row shows the status of the last test.
        waitFor("✅ 可用")
        // With a single provider, the first API Key field belongs to it.
        edit("API Key", "wrong")
        click("保存服务商")
        click("测试")
        rule.waitUntil(10_000) { toast() == "❌ 连接失败: Incorrect API key provided" }
        waitFor("Incorrect API key provided")
        // The failed test is also saved, as FAILED, on the model.
        rule.waitUntil(5_000) { stored()[0].models[0].connectivityStatus == ConnectivityStatus.FAILED }

        // The single radio button makes the model the active one, which the chat tab then shows.
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)).performClick()
        tab("AI对话")
        waitFor("Stub / stub-a")
        tab("设置")
        rule.onNodeWithContentDescription("删除模型").performClick()
        waitFor("确定删除 stub-a？")
        click("删除")
        // After confirming, the model's list is stored empty.
        rule.waitUntil(5_000) { stored()[0].models.isEmpty() }
    }

    @Test fun resetsAndRestoresTheBackup() {
        launch(providers = listOf(stubProvider()))
        tab("设置")
        // Deleting the backup that launch's save wrote makes the restore report that no backup
        // exists.
        File(activity().filesDir, "providers_backup.json").delete()
        click("恢复备份")
        rule.waitUntil(5_000) { toast() == "❌ 没有可用的备份" }
        click("重置")
        // Reset leaves only the default provider, whose base URL is then shown.
        rule.waitUntil(5_000) { stored().map { it.name } == listOf("OpenAI") }
        waitFor("https://api.openai.com/v1")
        edit("名称", "Mine")
        // Saving after the reset writes a new backup, so the restore brings back "Mine".
        click("保存服务商")
        click("恢复备份")
        rule.waitUntil(5_000) { toast() == "✅ 备份已恢复" }
        waitFor("Mine")
        click("返回")
        // Back finishes the activity.
        assertTrue(activity().isFinishing)
    }

    @Test fun aNewWorkspacePathIsUsedByTheFilesTab() {
        val other = tmp.newFolder("other").apply { File(this, "x.txt").writeText("x") }
        launch()
        tab("设置")
        edit("工作区路径", other.path)
        // The saved path is stored and also used by the files tab without a relaunch.
        click("保存路径")
        tab("工作区")
        waitFor("📄 x.txt", substring = true)
        assertEquals(other.path, stored { loadWorkspacePath() })
    }

    @Test fun aPickedDirectoryBecomesTheWorkspace() {
        // Registers TreeProvider under the test.docs authority that the picked URI uses.
        Robolectric.setupContentProvider(TreeProvider::class.java, "test.docs")
        launch()
        tab("设置")
        click("选择目录")
        val shadow = shadowOf(activity())
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        // The picker's result is a tree URI whose id is primary:Projects. The app must turn it
        // into /storage/emulated/0/Projects, with primary as the shared storage root and the rest
        // as the folder under it.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.docs/tree/primary%3AProjects")))
        rule.waitUntil(10_000) { stored { loadWorkspacePath() } == "/storage/emulated/0/Projects" }
        rule.waitUntil(10_000) { toast()?.startsWith("工作区") == true }
    }

    @Test fun theChosenSearchEngineIsUsedByTheChat() {
        launch()
        tab("设置")
        click("预设")
        click("百度")
        click("保存搜索引擎")
        tab("AI对话")
        type("输入消息", "q")
        click("搜索")
        // The query is appended to the engine URL, which ends in "wd=".
        waitFor("🔍 搜索链接：\nhttps://www.baidu.com/s?wd=q")
        tab("设置")
        edit("搜索引擎名称", "自定义")
        edit("搜索 URL", "https://search.test/?q=")
        click("保存搜索引擎")
        // Stored as a pair of name and URL.
        rule.waitUntil(5_000) { stored { loadSearchEngine() } == ("自定义" to "https://search.test/?q=") }
        scenario.recreate()
        waitFor("输入消息")
        type("输入消息", "q")
        click("搜索")
        // After recreate, the custom engine read from storage builds the link.
        waitFor("🔍 搜索链接：\nhttps://search.test/?q=q")
    }
}
