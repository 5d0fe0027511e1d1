package com.example.aiagent

/** MemoryGuard 的低内存回调：清理缓存。 */
suspend fun handleLowMemoryCallback(activity: MainActivity) {
    activity.dataStoreManager.clearCache()
}
