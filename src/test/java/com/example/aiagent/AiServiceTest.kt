/*
 * Runs AiService against the local provider process that Stub starts. With Stub.KEY, listing
 * models, a three-message chat and a connection check all succeed. A wrong key, an unknown model
 * and a closed port each come back as an error that carries the provider's or the socket's own
 * message.
 */
package com.example.aiagent

import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiServiceTest {

    @Test fun talksToAnOpenAiCompatibleProvider() = runBlocking {
        // A trailing slash on the base URL still yields the two model names Stub was started with,
        // in that order.
        assertEquals(listOf("stub-a", "stub-b"), AiService.fetchModels(Stub.baseUrl + "/", Stub.KEY))
        val reply = AiService.chat(Stub.baseUrl, Stub.KEY, "stub-b", listOf(Message("user", "a"), Message("assistant", "b"), Message("user", "c")))
        // The reply counts every message sent, the assistant's included (3 here), and echoes the
        // last one, "c".
        assertEquals("[stub-b] 3 条消息，你说：c", reply)
        assertEquals(ConnectivityResult.Success, AiService.testConnection(Stub.baseUrl, Stub.KEY, "stub-a"))
    }

    @Test fun errorsCarryTheProvidersMessage() = runBlocking {
        // assertThrows takes a plain lambda, so the suspend call needs its own runBlocking inside
        // it.
        val e = assertThrows(IOException::class.java) { runBlocking { AiService.fetchModels(Stub.baseUrl, "wrong") } }
        assertEquals("Incorrect API key provided", e.message)
        assertEquals(ConnectivityResult.Failure("The model `nope` does not exist"), AiService.testConnection(Stub.baseUrl, Stub.KEY, "nope"))
        // Binding port 0 picks a free port, and closing the socket at once leaves nothing
        // listening there, so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val refused = AiService.testConnection("http://127.0.0.1:$closedPort/v1", Stub.KEY, "stub-a")
        assertTrue(refused.toString(), (refused as ConnectivityResult.Failure).message.contains("refused"))
    }
}
