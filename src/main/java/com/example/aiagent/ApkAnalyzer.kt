/*
 * Builds a text report on an APK by opening it as a zip archive, with a DEX section and a Native
 * section appended in that order inside MemoryGuard.withMemoryGuard on the IO dispatcher. Each
 * section extracts archive entries into the app cache directory, parses them, deletes the
 * temporary files and turns any exception into a line of text instead of throwing. DEX entries are
 * loaded with dexlib2 to list classes and methods. Native libraries are read by a small
 * hand-written ELF reader that returns global function symbols from the dynamic symbol table.
 */
package com.example.aiagent

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jf.dexlib2.DexFileFactory

/**
 * 通用 APK 分析器
 * 功能：分析 DEX 和 Native（ELF）结构（精简版）
 */
object ApkAnalyzer {

    suspend fun analyze(apkFile: File, context: Context): String = withContext(Dispatchers.IO) {
        MemoryGuard.withMemoryGuard {
            val sb = StringBuilder()
            sb.append("📦 APK 分析报告（精简版）\n")
            sb.append("文件: ${apkFile.name}\n")
            // Integer division truncates, so a 1500-byte file shows as 1 KB.
            sb.append("大小: ${apkFile.length() / 1024} KB\n\n")

            // 分析 DEX
            sb.append("【DEX 分析】\n")
            sb.append(analyzeDex(apkFile, context)).append("\n")

            // 仅分析前 3 个 SO 的导出符号
            sb.append("【Native 分析】\n")
            sb.append(analyzeNative(apkFile, context)).append("\n")

            sb.toString()
        }
    }

    /**
     * DEX 分析：解析 APK 中所有 .dex 文件，列出类和方法
     */
    private fun analyzeDex(apkFile: File, context: Context): String {
        return try {
            val output = StringBuilder()
            ZipFile(apkFile).use { zip ->
                val dexEntries = zip.entries().toList().filter { it.name.endsWith(".dex") }
                // This non-local return leaves analyzeDex with only this message, and use still
                // closes the zip.
                if (dexEntries.isEmpty()) return "❌ 未找到任何 classes.dex"

                // Every entry is written to this subfolder and named by position, so the third
                // .dex entry becomes classes3.dex whatever its name in the archive.
                val tempDir = File(context.cacheDir, "dex_temp")
                tempDir.mkdirs()

                var totalClasses = 0
                var totalMethods = 0

                dexEntries.forEachIndexed { index, entry ->
                    val outFile = File(tempDir, "classes${index + 1}.dex")
                    // Inside this copy block, output is the FileOutputStream and not the report
                    // builder.
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(outFile).use { output -> input.copyTo(output) }
                    }

                    try {
                        val dexFile = DexFileFactory.loadDexFile(outFile, null)
                        var classCount = 0
                        var methodCount = 0

                        dexFile.classes.forEach { clazz ->
                            classCount++
                            output.append("  类: ${clazz.type.replace("/", ".")}\n")
                            clazz.methods.forEach { method ->
                                methodCount++
                                val params = method.parameters.joinToString(", ")
                                output.append("    ▶ 方法: ${method.returnType} ${method.name}($params)\n")
                            }
                        }
                        totalClasses += classCount
                        totalMethods += methodCount
                        output.append("  DEX${index+1}: $classCount 个类, $methodCount 个方法\n")
                    } catch (e: Exception) {
                        output.append("  DEX${index+1} 解析失败: ${e.message}\n")
                    } finally {
                        // The finally block deletes the extracted file whether parsing succeeded
                        // or failed.
                        outFile.delete()
                    }
                }
                tempDir.deleteRecursively()
                // Totals are known only after every entry is processed, so they are inserted at
                // the front of the text already built.
                output.insert(0, "总计 DEX: ${dexEntries.size} 个, 总类: $totalClasses, 总方法: $totalMethods\n")
            }
            output.toString()
        } catch (e: Exception) {
            "❌ DEX 分析异常: ${e.message}"
        }
    }

    /**
     * Native 分析：提取 .so 文件的导出符号（精简，仅前 3 个）
     */
    private fun analyzeNative(apkFile: File, context: Context): String {
        return try {
            val output = StringBuilder()
            ZipFile(apkFile).use { zip ->
                val soEntries = zip.entries().toList()
                    .filter { it.name.startsWith("lib/") && it.name.endsWith(".so") }
                    .sortedBy { when { it.name.contains("arm64-v8a") -> 0; it.name.contains("armeabi-v7a") -> 1; else -> 2 } }

                if (soEntries.isEmpty()) return "❌ 未找到任何 .so 文件"

                // Only the first three libraries after sorting are parsed. With five matches, two
                // are reported as skipped below.
                soEntries.take(3).forEachIndexed { idx, entry ->
                    val name = entry.name.substringAfterLast('/')
                    output.append("📌 SO $idx: $name\n")
                    // The temporary file takes the library's base name, so lib/arm64-v8a/libfoo.so
                    // is written as libfoo.so in the cache directory.
                    val tempFile = File(context.cacheDir, name)
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(tempFile).use { output -> input.copyTo(output) }
                    }
                    try {
                        val elf = parseElf(tempFile)
                        output.append("  ${elf.symbols.size} 个导出符号\n")
                        elf.symbols.forEach { (name, offset) ->
                            output.append("    $name @ 0x${offset.toString(16)}\n")
                        }
                    } catch (e: Exception) {
                        output.append("  ❌ 解析失败: ${e.message}\n")
                    } finally {
                        tempFile.delete()
                    }
                }
                if (soEntries.size > 3) {
                    output.append("... 还有 ${soEntries.size - 3} 个 SO 未分析（限制）\n")
                }
            }
            output.toString()
        } catch (e: Exception) {
            "❌ Native 分析异常: ${e.message}"
        }
    }

    /**
     * 解析 ELF 文件，提取导出的全局函数符号
     */
    private fun parseElf(soFile: File): ElfInfo {
        val bytes = soFile.readBytes()
        // 验证 ELF 魔数
        if (bytes.size < 4 || bytes[0] != 0x7f.toByte() || bytes[1] != 0x45.toByte()
            || bytes[2] != 0x4c.toByte() || bytes[3] != 0x46.toByte()) {
            return ElfInfo(emptyList())
        }

        // Byte 4 is the ELF class, where 2 means 64-bit, and byte 5 is the data encoding, where 1
        // means little-endian.
        val is64 = bytes[4] == 2.toByte()
        val isLittle = bytes[5] == 1.toByte()
        // These offsets are the ELF header positions of e_shoff, e_shentsize, e_shnum and
        // e_shstrndx for the 64-bit and 32-bit layouts.
        val shoffOffset = if (is64) 40 else 32
        val shentsizeOffset = if (is64) 58 else 46
        val shnumOffset = if (is64) 60 else 48
        val shstrndxOffset = if (is64) 62 else 50

        val shoff = readLong(bytes, shoffOffset, 8, isLittle)
        val shentsize = readShort(bytes, shentsizeOffset, 2, isLittle)
        val shnum = readShort(bytes, shnumOffset, 2, isLittle)
        val shstrndx = readShort(bytes, shstrndxOffset, 2, isLittle)

        if (shoff == 0L || shnum == 0) return ElfInfo(emptyList())

        // This steps to the section header at index shstrndx and then to its sh_offset field. For
        // example, shoff 0x1000, index 25 and entry size 64 in a 64-bit file give 0x1000 + 1600 +
        // 24.
        val shstrSecOffset = shoff + shstrndx * shentsize + (if (is64) 24 else 16)
        val shstrOffset = readLong(bytes, shstrSecOffset.toInt(), if (is64) 8 else 4, isLittle).toInt()
        val shstrSize = readLong(bytes, (shstrSecOffset + (if (is64) 8 else 4)).toInt(), if (is64) 8 else 4, isLittle).toInt()
        val shstrtab = bytes.copyOfRange(shstrOffset, shstrOffset + shstrSize)

        var dynsymOffset = 0
        var dynsymSize = 0
        var dynstrOffset = 0
        var dynstrSize = 0

        // Each section is named through the section-name string table, and only the file offset
        // and size of .dynsym and .dynstr are kept. A later section with the same name overwrites
        // an earlier one.
        for (i in 0 until shnum) {
            val secOffset = shoff + i * shentsize
            val nameOffset = readLong(bytes, secOffset.toInt(), 4, isLittle).toInt()
            val name = getString(shstrtab, nameOffset)
            val offset = readLong(bytes, (secOffset + (if (is64) 24 else 16)).toInt(), if (is64) 8 else 4, isLittle).toInt()
            val size = readLong(bytes, (secOffset + (if (is64) 32 else 20)).toInt(), if (is64) 8 else 4, isLittle).toInt()
            when (name) {
                ".dynsym" -> { dynsymOffset = offset; dynsymSize = size }
                ".dynstr" -> {
                    dynstrOffset = offset
                    dynstrSize = size
                }
            }
        }

        // If either section was not found, an empty result is returned.
        if (dynsymOffset == 0 || dynstrOffset == 0) return ElfInfo(emptyList())

        val dynstr = bytes.copyOfRange(dynstrOffset, dynstrOffset + dynstrSize)
        val symbols = mutableListOf<Pair<String, Int>>()
        var offset = dynsymOffset
        val symSize = if (is64) 24 else 16

        // Symbol entries are symSize bytes each, so a 240-byte .dynsym in a 64-bit file gives 10
        // entries. A trailing partial entry is skipped.
        while (offset + symSize <= dynsymOffset + dynsymSize) {
            val nameOff = readLong(bytes, offset, 4, isLittle).toInt()
            // st_info follows the 4-byte name in the 64-bit layout, but it follows name, value and
            // size in the 32-bit layout. The value field sits at 8 or 4 to match.
            val info = bytes[offset + if (is64) 4 else 12]
            val value = readLong(bytes, offset + if (is64) 8 else 4, if (is64) 8 else 4, isLittle).toInt()
            val st_type = (info.toInt() and 0x0F)
            val st_bind = (info.toInt() shr 4) and 0x0F
            // 仅保留 STT_FUNC + STB_GLOBAL 的符号
            if (st_type == 2 && st_bind == 1) {
                val name = getString(dynstr, nameOff)
                // Matching symbols with an empty name are dropped, and the address is narrowed to
                // Int.
                if (name.isNotEmpty()) symbols.add(name to value)
            }
            offset += symSize
        }
        return ElfInfo(symbols)
    }

    /**
     * This returns 0 when the field would run past the array. Otherwise bytes are folded most
     * significant first. For little-endian input this means reading from the highest address down,
     * so bytes 0x34 0x12 give 0x1234.
     */
    private fun readLong(bytes: ByteArray, offset: Int, size: Int, little: Boolean): Long {
        if (offset + size > bytes.size) return 0L
        var result = 0L
        for (i in 0 until size) {
            val byte = bytes[offset + if (little) size - 1 - i else i].toInt() and 0xFF
            result = (result shl 8) or byte.toLong()
        }
        return result
    }

    private fun readShort(bytes: ByteArray, offset: Int, size: Int, little: Boolean): Int {
        return readLong(bytes, offset, size, little).toInt()
    }

    /**
     * This reads a NUL-terminated string and returns an empty string for an offset outside the
     * table. With no terminator, it stops at the end of the array and decodes with the platform
     * default charset.
     */
    private fun getString(bytes: ByteArray, offset: Int): String {
        if (offset < 0 || offset >= bytes.size) return ""
        var i = offset
        while (i < bytes.size && bytes[i] != 0.toByte()) i++
        return String(bytes, offset, i - offset)
    }

    /**
     * Each pair holds a symbol name and its st_value address.
     */
    private data class ElfInfo(val symbols: List<Pair<String, Int>>)
}
