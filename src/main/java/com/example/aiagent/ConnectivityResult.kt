package com.example.aiagent

/** AiService.testConnection 的结果。 */
sealed class ConnectivityResult {
    object Success : ConnectivityResult()
    data class Failure(val message: String) : ConnectivityResult()
}
