/*
 * Kotlin extension and top-level helpers, exposed to Java as PathsKt, that forward File creation
 * and stream opening to Paths so string paths pass its ".." check.
 */
@file:JvmName("PathsKt")

package kd.bos.olapServer2.common

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

fun File.safeInputStream(): FileInputStream {
    return Paths.createInputStream(this)
}

fun File.safeOutputStream(): FileOutputStream {
    return Paths.createOutputStream(this)
}

/**
 * Returns a canonical File through Paths.toFile, throwing when the path contains "..".
 */
fun fileSafeConstructor(path: String): File {
    return Paths.toFile(path)
}

fun fileInputStreamSafeConstructor(path: String): FileInputStream {
    return Paths.createInputStream(fileSafeConstructor(path))
}

fun fileOutputStreamSafeConstructor(path: String): FileOutputStream {
    return Paths.createOutputStream(fileSafeConstructor(path))
}
