/*
 * Routes path building and stream opening through one object that rejects any path string
 * containing "..". Requests are validated in Paths, then handed to the private DefaultFileSystem.
 * It builds Path values through a reflected java.nio.file.Paths.get and File values through
 * reflected File constructors, all cached when the object initializes. Only the single-string
 * toFile canonicalizes its result, and joinToFile relies on that to turn a joined path into an
 * absolute, canonical File.
 */
package kd.bos.olapServer2.common

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.reflect.AccessibleObject
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.nio.file.Path

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer2.tools.Res

/**
 * 系统的所有文件路径操作，都必须走此类路由，以避免绝对路径和相对路径所带来的安全问题
 */
object Paths {
    /**
     * Handle for the static Paths.get(String, String[]) overload, looked up through Bits when this
     * object initializes.
     */
    private val getMethod: Method = Bits.getMethod(java.nio.file.Paths::class.java, "get", String::class.java, Array<String>::class.java)
    private val fileConstructor1: Constructor<*> = getConstructor(File::class.java, String::class.java)
    private val fileConstructor2: Constructor<*> = getConstructor(File::class.java, String::class.java, String::class.java)
    private val defaultFileSystem: DefaultFileSystem = DefaultFileSystem()
    private fun getConstructor(cls: Class<*>, vararg params: Class<*>): Constructor<*> {
        val m: Constructor<*> = cls.getConstructor(*params)
        // Marks the constructor accessible before caching it; a lookup failure surfaces when the
        // object first initializes.
        AccessibleObject.setAccessible(arrayOf<AccessibleObject>(m), true)
        return m
    }

    /**
     * Picks the constructor by argument count: one string uses File(String), otherwise exactly two
     * are expected, for File(parent, child).
     */
    private fun getFile(vararg params: String): File {
        if (params.size == 1) {
            return fileConstructor1.newInstance(params[0]) as File
        }
        return fileConstructor2.newInstance(*params) as File
    }

    operator fun get(first: String, vararg more: String): Path {
        for (path in more) {
            validate(path)
        }
        return defaultFileSystem.get(validate(first), *more)
    }

    /**
     * Rejects any string containing two consecutive dots anywhere, so "a..b" fails as well as
     * "../x"; the input is returned unchanged so callers can validate inline.
     */
    internal fun validate(path: String): String {
        if (path.contains("..")) {
            throw Res.getRuntimeException(Res.PathsException_1, path)
        }
        return path
    }

    fun toFile(path: String): File {
        // Canonicalizing resolves symlinks and redundant segments and may throw IOException; the
        // two-argument overloads skip this step.
        return defaultFileSystem.toFile(validate(path)).getCanonicalFile()
    }

    fun toFile(parent: String, child: String): File {
        return defaultFileSystem.toFile(validate(parent), validate(child))
    }

    fun toFile(parent: File, child: String): File {
        return defaultFileSystem.toFile(parent, validate(child))
    }

    fun joinToFile(first: String, vararg more: String): File {
        val file = this.get(first, *more)
        // For example, get("data", "cube") yields a relative data/cube, which is made absolute
        // against the working directory, validated again and canonicalized.
        return this.toFile(file.toAbsolutePath().toString())
    }

    /**
     * The File-taking overloads do no path check of their own; validation happens only where a
     * string is turned into a File here.
     */
    fun createInputStream(file: File): FileInputStream {
        return defaultFileSystem.createInputStream(file)
    }

    fun createInputStream(path: String): FileInputStream {
        return defaultFileSystem.createInputStream(this.toFile(path))
    }

    fun createOutputStream(file: File): FileOutputStream {
        return defaultFileSystem.createOutputStream(file)
    }

    fun createOutputStream(path: String): FileOutputStream {
        return defaultFileSystem.createOutputStream(this.toFile(path))
    }

    fun createOutputStream(file: File, append: Boolean): FileOutputStream {
        return defaultFileSystem.createOutputStream(file, append)
    }

    private class DefaultFileSystem {
        operator fun get(first: String, vararg more: String): Path {
            // The varargs array is passed as one argument so it binds to the reflected method's
            // String[] parameter.
            return getMethod.invoke(null, first, more) as Path
        }

        fun toFile(path: String): File {
            return Paths.getFile(path)
        }

        fun toFile(parent: String, child: String): File {
            return Paths.getFile(parent, child)
        }

        fun toFile(parent: File, child: String): File {
            // Uses the parent's absolute path, so a relative parent resolves against the working
            // directory.
            return Paths.getFile(parent.getAbsolutePath(), child)
        }

        fun createInputStream(file: File): FileInputStream {
            return FileInputStream(file)
        }

        fun createOutputStream(file: File): FileOutputStream {
            return FileOutputStream(file)
        }

        fun createOutputStream(file: File, append: Boolean): FileOutputStream {
            return FileOutputStream(file, append)
        }
    }
}
