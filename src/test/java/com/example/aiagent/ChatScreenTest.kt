/*
 * Exercises the chat tab against Stub: sending with no model chosen, choosing one, the
 * count-and-echo replies, a provider error shown as a toast, the search link, and the dialog that
 * trims or clears the record list.
 */
package com.example.aiagent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest : AppTest() {

    @Test fun sendsMessagesAndShowsEachAnswer() {
        launch(providers = listOf(stubProvider()))
        type("输入消息", "你好")
        click("发送")
        // Without an active model nothing is sent, and a toast asks for one.
        assertEquals("请先选择模型", toast())
        click("未选择模型")
        click("Stub / stub-a")
        click("发送")
        // 1 message: only the user's first one.
        waitFor("[stub-a] 1 条消息，你说：你好")
        type("输入消息", "第二条")
        click("发送")
        // 3 messages, the first question, its answer and the new question, so the earlier history
        // goes with each request.
        waitFor("[stub-a] 3 条消息，你说：第二条")
        // The field is empty after a send, so this send is refused.
        click("发送")
        assertEquals("请输入内容", toast())
    }

    @Test fun aWrongKeyShowsTheProvidersError() {
        launch(providers = listOf(stubProvider(key = "wrong")), activeModel = "m-a")
        type("输入消息", "hi")
        click("发送")
        rule.waitUntil(10_000) { toast() == "❌ 请求失败: Incorrect API key provided" }
    }

    @Test fun searchShowsTheEnginesLink() {
        launch(setup = { saveSearchEngine("百度", "https://www.baidu.com/s?wd=") })
        type("输入消息", "kotlin 协程")
        click("搜索")
        // The space becomes + and each Chinese character becomes percent-escaped bytes, as in form
        // URL encoding.
        waitFor("🔍 搜索链接：\nhttps://www.baidu.com/s?wd=kotlin+%E5%8D%8F%E7%A8%8B")
    }

    @Test fun manageDialogTrimsAndClears() {
        launch()
        type("输入消息", "q")
        // Each search adds one record and leaves the text in the field, so 52 clicks give 52
        // records; deleting the first 50 leaves the 2 the dialog then counts.
        repeat(52) { click("搜索") }
        click("管理")
        click("删除前 50 条")
        assertEquals("已删除前 50 条", toast())
        click("管理")
        waitFor("管理对话记录（2 条）")
        click("清空")
        assertEquals("已清空所有记录", toast())
        click("管理")
        waitFor("管理对话记录（0 条）")
        click("关闭")
    }
}
