/*
 * Holds one chat message as a role label and its text.
 */
package com.example.aiagent

data class Message(val role: String, val content: String)
