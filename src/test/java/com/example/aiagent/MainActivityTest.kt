/*
 * Launches MainActivity through AppTest and checks the behaviour of the whole app. It covers each
 * tab being shown, the all-files permission prompt, settings read at launch, the handler for
 * uncaught exceptions, and cache clearing under memory pressure. NATIVE graphics mode lets
 * drawToBitmap render real pixels, which screenshot saves as PNG files under target.
 */
package com.example.aiagent

import android.content.ComponentCallbacks2
import android.content.Intent
import android.graphics.Bitmap
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.core.view.drawToBitmap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest : AppTest() {

    private fun screenshot(name: String) {
        // The path is relative to the working directory, so the target folder must already exist
        // there or opening the stream throws.
        val out = File("target", "screen-$name.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        out.outputStream().use { activity().window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    @Test fun launchShowsEachTab() {
        launch()
        screenshot("chat")
        rule.onNodeWithText("未选择模型").assertIsDisplayed()
        // the body ends where the tab bar begins, so the input field is not drawn under it
        assertTrue(rule.onNodeWithText("输入消息").getBoundsInRoot().bottom <= rule.onNodeWithText("AI对话").getBoundsInRoot().top)
        // The files tab shows the workspace path that launch stored.
        tab("工作区"); rule.onNodeWithText(workspace.absolutePath).assertIsDisplayed(); screenshot("files")
        tab("终端"); rule.onNodeWithText("运行").assertIsDisplayed(); screenshot("terminal")
        tab("设置"); rule.onNodeWithText("模型服务商").assertIsDisplayed(); screenshot("settings")
    }

    @Test fun withoutAllFilesAccessShowsThePrompt() {
        launch(granted = false)
        waitFor("⚠️ 需要存储权限才能使用工作区")
        // Launching without permission starts the system's all-files access screen at once; the
        // grant button starts the same screen again.
        val started = shadowOf(activity()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, started.action)
        click("授予权限")
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity()).nextStartedActivity.action)
    }

    @Test fun storedConfigIsLoadedAtLaunch() {
        launch()
        // first run: the default provider is stored, the search engine is the default one
        assertEquals(listOf("OpenAI"), runBlocking { store.loadProviders() }.map { it.name })
        runBlocking {
            store.saveProviders(listOf(stubProvider()))
            store.saveActiveModelId("m-a")
            store.saveSearchEngine("百度", "https://www.baidu.com/s?wd=")
        }
        // recreate destroys and rebuilds the activity, so the values saved after launch can only
        // come from storage.
        scenario.recreate()
        waitFor("Stub / stub-a")
        assertEquals("百度", activity().searchEngineName)
        tab("工作区"); rule.onNodeWithText(workspace.absolutePath).assertIsDisplayed()
    }

    @Test fun uncaughtExceptionIsLoggedAndShown() {
        launch()
        // Thrown on a plain thread, so the exception reaches the default uncaught-exception
        // handler rather than JUnit.
        val t = Thread { throw IllegalStateException("boom") }
        t.start(); t.join()
        // join returns only after the handler has run, so the crash log in filesDir already holds
        // the trace.
        val log = File(activity().filesDir, "crash_log.txt").readText()
        assertTrue(log.contains("IllegalStateException: boom"))
        // The dialog is shown through the main looper, so idle before reading it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
    }

    @Test fun lowMemoryClearsTheCache() {
        launch()
        val a = activity()
        val kept = File(a.cacheDir, "kept").apply { parentFile!!.mkdirs(); writeText("x") }
        // A moderate trim level must leave the cache alone; the sleep and idle give any background
        // clearing time to finish before the check.
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        Thread.sleep(300); idle()
        assertTrue(kept.exists())
        for (trigger in listOf<() -> Unit>(
            { a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) },
            { a.onLowMemory() },
            { MemoryGuard.tryReclaim(-1f) } // any usage is above -1: MemoryGuard calls its low-memory callback
        )) {
            // Each trigger gets a fresh file in cacheDir and a temp_ file in filesDir; a clear
            // must remove both.
            val junk = File(a.cacheDir, "junk").apply { parentFile!!.mkdirs(); writeText("x") }
            val temp = File(a.filesDir, "temp_1").apply { writeText("x") }
            trigger()
            // Idles on each poll because the deletions finish through work queued on the main
            // thread.
            rule.waitUntil(5_000) { idle(); !junk.exists() && !temp.exists() }
            Thread.sleep(300); idle() // each trigger may clear twice (the activity and MemoryGuard): let both finish
        }
    }
}
