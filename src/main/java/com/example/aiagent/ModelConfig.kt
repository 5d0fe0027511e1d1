/*
 * One model's identity, display name, last known connectivity status and optional error text.
 */
package com.example.aiagent

import java.util.UUID

data class ModelConfig(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",
    var connectivityStatus: ConnectivityStatus = ConnectivityStatus.UNKNOWN,
    var errorMessage: String? = null
)
