package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.lang.reflect.Method
import sun.misc.Unsafe

object Bits {
    val unsafe: Unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").let {
        it.isAccessible = true
        it.get(null) as Unsafe
    }

    /** The declared method, made accessible once so later calls skip the access check. */
    fun getMethod(cls: Class<*>, name: String, vararg parameterTypes: Class<*>): Method =
        cls.getDeclaredMethod(name, *parameterTypes).apply { isAccessible = true }
}
