package com.example.aiagent

/** 模型连通性测试的状态，随 ModelConfig 一起保存。 */
enum class ConnectivityStatus { UNKNOWN, SUCCESS, FAILED }
