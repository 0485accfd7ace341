/*
 * Tests small common helpers. It covers case-insensitive lookup in ImmutablePropertyBag, the Paths
 * helpers and how they refuse "..", and how OlapContext scopes nest and unwind when a block fails.
 * It also checks that a failing task under CancellableToken cancels the other tasks in a
 * DefaultThreadPoolExecutor.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.tools.Res
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class CommonTest {
    @Test
    fun propertyBag() {
        val bag = ImmutablePropertyBag(linkedMapOf("Name" to "a", "name" to "b", "Other" to "c"))
        // An exact-case key wins, so "name" gives b. "NAME" gives a, from the earlier-inserted
        // "Name". A key that is not present gives an empty string, not null.
        assertEquals(listOf("b", "a", "c", ""), listOf(bag["name"], bag["NAME"], bag["oTHER"], bag["x"]))
        assertTrue("OTHER" in bag)
        assertFalse("Othe" in bag)
    }

    @Test
    fun paths(@TempDir dir: File) {
        val f = Paths.joinToFile(dir.path, "a", "b.txt")
        assertEquals(File(dir.canonicalFile, "a/b.txt"), f)
        f.parentFile.mkdirs()
        fileOutputStreamSafeConstructor(f.path).use { it.write(1) }
        // The first write leaves byte 1. The second stream replaces it with 2, and the appending
        // stream adds 3, so the file holds 2, 3. Reading through "./" reaches the same file.
        Paths.toFile(dir, "a/b.txt").safeOutputStream().use { it.write(2) }
        Paths.createOutputStream(f, true).use { it.write(3) }
        assertArrayEquals(byteArrayOf(2, 3), fileInputStreamSafeConstructor("$dir/./a/b.txt").readBytes())
        // Every form of ".." is refused, even inside a single name such as a..b. The error is
        // PathsException_1 formatted with the offending part.
        mapOf<String, () -> Any>("..x" to { Paths.get(dir.path, "a", "..x") }, "$dir/../x" to { fileSafeConstructor("$dir/../x") },
                "a..b" to { Paths.toFile(dir, "a..b") }).forEach { (part, bad) ->
            assertEquals(Res.PathsException_1.format(part), assertThrows<RuntimeException> { bad() }.message)
        }
    }

    /**
     * Polls for about three seconds (3000 sleeps of one millisecond). If cancellation never comes,
     * it returns quietly and leaves the later assertions to fail.
     */
    private fun waitCancel(c: ICancellable) = repeat(3000) { if (!c.isCancel()) Thread.sleep(1) }

    @Test
    fun contextsAndPools() {
        val root = OlapContext.currentContext
        var seen: OlapContext? = null
        OlapContext.newContext(root, {
            val outer = OlapContext.currentContext
            assertThrows<IllegalStateException> { OlapContext.newContext(outer, { error("x") }, { seen = OlapContext.currentContext }) }
            assertNotSame(outer, seen)
            assertSame(outer, OlapContext.currentContext)
        })
        assertSame(root, OlapContext.currentContext)

        val late = AtomicInteger()
        val waited = AtomicBoolean()
        val started = CountDownLatch(1)
        // Task one waits for cancellation, then sleeps and sets waited; task two fails with
        // "first". withCancellable rethrows that failure. waited being true shows that the pool's
        // close waited for the running task. late staying 0 shows that a task submitted after
        // cancellation never runs.
        val e = assertThrows<IllegalStateException> {
            CancellableToken.withCancellable {
                val c = OlapContext.tryGetContext(ICancellable::class.java)!!
                DefaultThreadPoolExecutor("t", OlapContext.currentContext).use { p ->
                    p.submit { started.countDown(); waitCancel(c); Thread.sleep(50); waited.set(true); CancellableToken.continueToken.canContinue() }
                    p.submit { started.await(3, TimeUnit.SECONDS); error("first") }
                    waitCancel(c)
                    assertThrows<CancellationException> { CancellableToken.continueToken.canContinue() }
                    p.submit { late.incrementAndGet() }
                }
            }
        }
        assertEquals("first", e.message)
        assertTrue(waited.get())
        assertEquals(0, late.get())
        assertNull(OlapContext.tryGetContext(ICancellable::class.java))
        var inner: ICancellable? = null
        assertThrows<IllegalStateException> { CancellableToken.withCancellable { inner = CancellableToken.createCancellable(); error("x") } }
        assertTrue(inner!!.isCancel())
    }
}
