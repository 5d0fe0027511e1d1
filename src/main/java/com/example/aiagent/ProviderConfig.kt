/*
 * Stores a provider's endpoint, API key and mutable model list under a random generated id.
 */
package com.example.aiagent

import java.util.UUID

data class ProviderConfig(
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",
    var baseUrl: String = "",
    var apiKey: String = "",
    val models: MutableList<ModelConfig> = mutableListOf()
)
