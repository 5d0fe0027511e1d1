/*
 * Wraps java.io file operations for the agent's workspace: thin synchronous helpers for listing,
 * creating, renaming and deleting, plus suspend variants that run on Dispatchers.IO. The
 * backup-protected writers copy the target to a sibling ".bak" file first and copy it back when an
 * exception is thrown. readLargeFile runs inside MemoryGuard.withMemoryGuard, so MemoryGuard
 * checks memory before, during and after the read.
 */
package com.example.aiagent

import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FileManager {
  // 文件列表/创建/删除/重命名
  fun listFiles(dir: File): List<File> = dir.listFiles()?.sortedBy { it.name } ?: emptyList()
  /**
   * The createNewFile result is ignored, so the File is returned even if it already existed.
   */
  fun createFile(parent: File, name: String) = File(parent, name).apply { createNewFile() }
  fun createFolder(parent: File, name: String) = File(parent, name).apply { mkdirs() }
  fun writeText(file: File, content: String) = file.writeText(content)
  /**
   * Returns false if any part fails, and entries removed before the failure stay removed.
   */
  fun delete(file: File) = file.deleteRecursively()
  fun rename(file: File, newName: String) = file.renameTo(File(file.parentFile, newName))
  fun getParent(dir: File) = dir.parentFile

  // 带备份保护写操作：防止写入失败时数据丢失
  suspend fun writeFileWithBackup(file: File, content: String): Boolean = withContext(Dispatchers.IO) {
    // Any existing file with the ".bak" name is overwritten.
    val backupFile = File(file.parentFile, "${file.name}.bak")
    try {
      if (file.exists()) {
        file.copyTo(backupFile, overwrite = true)
      }
      file.writeText(content)
      // The backup is removed only after writeText returns without throwing.
      backupFile.delete()
      true
    } catch (e: Exception) {
      // If the file did not exist before, no backup was made and nothing is restored.
      if (backupFile.exists()) {
        backupFile.copyTo(file, overwrite = true)
      }
      false
    }
  }
  
  // 带备份保护删除操作：删除失败时恢复
  suspend fun deleteWithBackup(file: File): Boolean = withContext(Dispatchers.IO) {
    val backupFile = File(file.parentFile, "${file.name}.bak")
    try {
      if (file.exists()) {
        file.copyTo(backupFile, overwrite = true)
      }
      // File.delete reports failure by returning false rather than throwing, so that case skips
      // the restore and returns false.
      val deleted = file.delete()
      backupFile.delete()
      deleted
    } catch (e: Exception) {
      if (backupFile.exists()) {
        backupFile.copyTo(file, overwrite = true)
      }
      false
    }
  }

  // 内存保护：大文件读取时 50MB 上限 + 内存检查
  suspend fun readLargeFile(file: File): String = withContext(Dispatchers.IO) {
    MemoryGuard.withMemoryGuard {
      val maxFileSize = 50 * 1024 * 1024L  // 50MB
      
      // Example: a 60MB file takes this branch, while a 30MB file goes to the plain read.
      if (file.length() > maxFileSize) {
        // 仅读取前 50MB
        val partialContent = file.inputStream().buffered().use { stream ->
          val buffer = ByteArray(1024 * 1024)  // 1MB buffer
          var totalRead = 0L
          val builder = ByteArrayOutputStream()
          
          while (true) {
            val bytesRead = stream.read(buffer)
            if (bytesRead == -1 || totalRead >= maxFileSize) break
            
            totalRead += bytesRead
            if (totalRead > maxFileSize) {
              // 读取到第 50MB 边界，截断超出部分
              val trimmed = maxFileSize - (totalRead - bytesRead)
              builder.write(buffer, 0, trimmed.toInt())
              break
            }
            
            builder.write(buffer, 0, bytesRead)
            // 每读取 10MB 进行一次内存回收
            if (totalRead % (10 * 1024 * 1024) == 0L) {
              MemoryGuard.tryReclaim(0.7f)
            }
          }
          builder.toString("UTF-8")
        }
        "⚠️ 文件过大（>50MB），仅显示前 50MB 内容\n$partialContent"
      } else {
        // 正常读取
        file.inputStream().buffered().use { stream ->
          val buffer = ByteArray(1024 * 1024)
          var totalRead = 0L
          // Bytes are kept and decoded once at the end, so a character split between two chunks
          // stays whole.
          val builder = ByteArrayOutputStream()
          
          while (true) {
            val bytesRead = stream.read(buffer)
            if (bytesRead == -1) break
            
            totalRead += bytesRead
            builder.write(buffer, 0, bytesRead)
            
            // 每读取 10MB 进行一次内存回收
            if (totalRead % (10 * 1024 * 1024) == 0L) {
              MemoryGuard.tryReclaim(0.7f)
            }
          }
          builder.toString("UTF-8")
        }
      }
    }
  }

  // 初始化工作区：协程 + Android 11+ 权限检测
  suspend fun initializeWorkspace(context: Context, path: String): File? = withContext(Dispatchers.IO) {
    // Android 11+ 权限检测
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && 
        !Environment.isExternalStorageManager()) {
      return@withContext null
    }
    
    // A blank path falls back to Download/Workspace under the external storage root.
    val dir = if (path.isBlank()) {
      File(Environment.getExternalStorageDirectory(), "Download/Workspace")
    } else {
      File(path)
    }
    
    if (!dir.exists() && !dir.mkdirs()) return@withContext null
    // Null is also returned when the directory exists but cannot be both read and written.
    return@withContext if (dir.canRead() && dir.canWrite()) dir else null
  }
}
