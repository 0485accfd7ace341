/*
 * Tests FunctionManager's registry of function executors. It also tests getValidDataRulesMetadata
 * in detail: the function walks a cube's rules by a dotted path that ignores case, including when
 * two threads call one shared executor.
 */
package kd.bos.olapServer2.function

import com.fasterxml.jackson.databind.ObjectMapper
import java.nio.file.Path
import java.util.concurrent.Executors
import kd.bos.olapServer2.TestCubes
import kd.bos.olapServer2.TestCubes.rule
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class FunctionManagerTest {
    @Test
    fun getsInfoDefinesAndRegistersUniqueNames() {
        val fm = FunctionManager.createDefault()
        // The default manager has fifteen executors with distinct names. A duplicate name throws,
        // whether it is registered later or passed twice to the constructor. Asking for an unknown
        // name also throws.
        assertEquals(15, fm.getFunctionDefines().map { it.name }.toSet().size)
        fm.register(object : IFunctionExecutor by CubeCountFunctionExecutor() { override val name = "x" })
        assertEquals(1, fm.getFunctionDefines().count { it.name == "x" })
        assertThrows<RuntimeException> { fm.register(MemberInfoFunctionExecutor()) }
        assertThrows<RuntimeException> { FunctionManager(CubeCountFunctionExecutor(), CubeCountFunctionExecutor()) }
        assertThrows<RuntimeException> { fm["nope"] }
        assertThrows<RuntimeException> { fm.getFunctionInfo("nope") }
    }

    @Test
    fun validDataRulesMetadataByLevel(@TempDir dir: Path): Unit = OlapWorkspace(dir.toString()).use { olap ->
        val cw = olap.saveCube(TestCubes.cube("Sales", false, rule("R1", "S1", "Account" to listOf(11, 12)),
            rule("R2", "S2", "Year" to listOf(1), "Account" to listOf(13))))
        val fm = FunctionManager.createDefault()
        fun f(path: String, children: String = "true", ws: CubeWorkspace? = cw) =
            fm["getValidDataRulesMetadata"].execute(olap, ws,
                PropertyBag().apply { set("path", path); set("children", children) })
        // Pairs the exist and children entries of the function's result.
        fun r(path: String, children: String = "true") = f(path, children).let { it["exist"] to it["children"] }
        assertEquals("true" to """["R1","R2"]""", r(""))
        // "True" is not treated as true: the rule exists but no children come back. The path r2
        // itself still matches, ignoring case.
        assertEquals("true" to "", r("r2", "True"))
        assertEquals("true" to """["S2"]""", r("R2"))
        assertEquals("" to "", r("R3"))
        // At set level, the children are the set's filters: each dimension with the names of its
        // members, not their globalIDs.
        assertEquals(listOf(mapOf("name" to "Year", "values" to listOf("2025")), mapOf("name" to "Account",
            "values" to listOf("Tax"))), ObjectMapper().readValue(f("r2.s2", "")["children"], List::class.java))
        assertEquals("" to "", r("R2.S1"))
        assertEquals("true" to """["Cash","Debt"]""", r("R1.S1.account"))
        assertEquals("" to "", r("R1.S1.Year"))
        assertEquals("" to "", r("R1.S2.Account"))
        // A path deeper than rule.validSet.dimension is not supported. A null cube workspace fails
        // with a NullPointerException.
        assertThrows<NotSupportedException> { f("R1.S1.Account.x") }
        assertThrows<NullPointerException> { f("", ws = null) }
        val pool = Executors.newFixedThreadPool(2) // two requests at once on the one shared executor
        // Two threads call the one executor 2000 times each, and every result must equal the
        // single-threaded result.
        val lists = List(2) { pool.submit<Set<String?>> { (1..2000).map { f("")["children"] }.toSet() } }
        assertEquals(setOf("""["R1","R2"]"""), lists.flatMap { it.get() }.toSet())
        pool.shutdown()
    }
}
