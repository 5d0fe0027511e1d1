package com.example.aiagent

/**
 * 目录选择器的结果：选中的路径成为工作区，随后按新路径重新初始化并重建界面。
 */
suspend fun loadDirectoryPath(activity: MainActivity, path: String) {
    activity.dataStoreManager.saveWorkspacePath(path)
    activity.refreshWorkspace()
}
