/*
 * Measures Java heap use as a fraction of the runtime maximum and, when that passes a threshold or
 * the system reports memory pressure, runs repeated GC and then one shared listener.
 */
package com.example.aiagent

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration

/**
 * 内存守卫：监控内存使用率，防止 OOM，同时触发 GC 回调
 */
object MemoryGuard {
  /**
   * Holds a single listener; each set call replaces the previous one.
   */
  private var lowMemoryCallback: (() -> Unit)? = null
  
  fun setLowMemoryCallback(callback: () -> Unit) {
    lowMemoryCallback = callback
  }
  
  // 强制垃圾回收循环 3 次
  fun forceGC() {
    System.gc()
    System.runFinalization()
    repeat(3) {
      System.gc()
      try {
        Thread.sleep(50)
      } catch (e: InterruptedException) {
        // 忽略中断
      }
    }
  }
  
  // 返回内存使用率 float（0.0-1.0）
  fun getMemoryUsage(): Float {
    val runtime = Runtime.getRuntime()
    // Example: total 200MB, free 50MB, max 400MB gives 150/400 = 0.375.
    val used = runtime.totalMemory() - runtime.freeMemory()
    val max = runtime.maxMemory()
    return if (max > 0) used.toFloat() / max else 0f
  }
  
  // 默认使用率超过 80% 时触发 GC
  fun tryReclaim(threshold: Float = 0.8f) {
    val usage = getMemoryUsage()
    // The comparison is strict, so usage exactly at the threshold does nothing.
    if (usage > threshold) {
      forceGC()
      lowMemoryCallback?.invoke()
    }
  }
  
  // 任务执行包装器
  fun <T> withMemoryGuard(block: () -> T): T {
    tryReclaim(0.7f)  // 开始前检查
    try {
      return block()
    } finally {
      // Runs even when block throws, and the block's result or exception passes through unchanged.
      forceGC()
      tryReclaim(0.8f)  // 结束后检查
    }
  }
  
  // 注册内存监控
  fun registerMemoryMonitor(context: Context) {
    context.registerComponentCallbacks(object : ComponentCallbacks2 {
      override fun onTrimMemory(level: Int) {
        // Every level at or above RUNNING_LOW counts, including the background levels.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
          forceGC()
          lowMemoryCallback?.invoke()
        }
      }
      
      override fun onLowMemory() {
        forceGC()
        lowMemoryCallback?.invoke()
      }
      
      override fun onConfigurationChanged(newConfig: Configuration) {}
    })
  }
}
