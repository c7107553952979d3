/*
 * Desktop extensions for the model folder and total physical memory.
 */
package com.bradania.check.llama

import java.io.File
import java.lang.management.ManagementFactory

fun JudgeModelFile.directory(localData: File): File = File(localData, FOLDER)

/**
 * A failed cast or read yields 0, which availability then reports as LOW_MEMORY.
 */
fun JudgeModelGate.totalMemory(): Long = runCatching {
    val operatingSystem = ManagementFactory.getOperatingSystemMXBean()
        as com.sun.management.OperatingSystemMXBean
    operatingSystem.totalMemorySize
}.getOrDefault(0L)
