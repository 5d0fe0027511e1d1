/*
 * A fixed triple of provider name, base URL and default model name.
 */
package com.example.aiagent

data class ProviderPreset(val name: String, val baseUrl: String, val defaultModel: String)
