/*
 * Keeps a registry of function executors keyed by name and turns a name into its executor or its
 * description. The constructor builds the first map from the given executors. register then adds
 * one executor by swapping in a copied map, so lookups read whichever map the volatile field holds
 * without taking a lock. A duplicate name fails at construction or at registration, and an unknown
 * name fails at lookup. createDefault builds the registry with the built-in executors.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.tools.Res

internal class FunctionManager(vararg functions: IFunctionExecutor) {
    @Volatile
    private var functions: Map<String, IFunctionExecutor>

    init {
        val newFunctions = hashMapOf<String, IFunctionExecutor>()

        // Here functions is the constructor's vararg, not the field. put returns the executor
        // already stored under that name, so a non-null result means the name was given twice.
        functions.forEach { f ->
            val name = f.name
            if (newFunctions.put(name, f) != null) {
                throw Res.getRuntimeException(Res.funtionManagerException_1, name)
            }
        }

        this.functions = newFunctions;
    }

    fun getFunctionInfo(name: String): FunctionInfo {
        val executor = functions[name]
        if (executor == null) {
            throw Res.getRuntimeException(Res.funtionManagerException_2, name)
        }

        return executor.functionInfo
    }

    fun getFunctionDefines(): Iterable<FunctionDefine> {
        // The entries come out in hash-map order, not in the order they were registered.
        return functions.values.map { t -> FunctionDefine(t.name, t.description) }
    }

    @Synchronized
    fun register(function: IFunctionExecutor) {
        // Reading the field once keeps the duplicate check and the copy on the same map.
        // Synchronized stops two registrations from copying the same old map, which would drop one
        // of their entries.
        val oldFunctions = functions
        val name = function.name;

        if (oldFunctions.containsKey(name)) {
            throw Res.getRuntimeException(Res.funtionManagerException_1, name);
        }

        // copy-on-write so readers never see a half-updated map
        val newFunctions = HashMap(oldFunctions);
        newFunctions[name] = function;
        functions = newFunctions;
    }

    operator fun get(name: String): IFunctionExecutor {
        val executor = functions[name]
        if (executor == null) {
            throw Res.getRuntimeException(Res.funtionManagerException_2, name)
        }

        return executor
    }

    companion object {

        internal fun createDefault(): FunctionManager {
            return FunctionManager(
                    CubeCountFunctionExecutor(),
                    MetadataNamesFunctionExecutor(),
                    PartitionFunctionExecutor(),
                    PropertyFunctionExecutor(),
                    FactorFunctionExecutor(),
                    DynamicInfoFunctionExecutor(),
                    AggShieldRuleFunctionExecutor(),
                    CubeStructureFunctionExecutor(),
                    DBStructureFunctionExecutor(),
                    HealthReportFunctionExecutor(),
                    ThreadTracesFunctionExecutor(),
                    DefaultValidDataRuleFunctionExecutor(),
                    CubeZipInfoFunctionExecutor(),
                    MemberInfoFunctionExecutor(),
                    ValidDataRulesMetadataFunctionExecutor()
            );
        }
    }
}
