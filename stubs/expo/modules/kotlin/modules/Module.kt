// Stand-in for Expo's module runtime (expo-modules-core), which only a React Native host program
// runs. It holds what a module defines and calls its functions by name with the values JavaScript
// sends: numbers arrive as Double and are converted to the declared argument types; a body that
// throws rejects the call with its message (the caller sees the exception).
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).data

class ModuleDefinitionData {
    var name = ""
    var onCreate: () -> Unit = {}
    var onDestroy: () -> Unit = {}
    val functions = mutableMapOf<String, Pair<List<KType>, (Array<Any?>) -> Any?>>()

    fun call(function: String, args: List<Any?>): Any? {
        val (types, body) = functions[function] ?: throw IllegalArgumentException("No function '$function' in module '$name'")
        if (args.size != types.size) {
            throw IllegalArgumentException("Received ${args.size} arguments, but ${types.size} was expected")
        }
        return body(Array(args.size) { convert(args[it], types[it]) })
    }

    private fun convert(value: Any?, type: KType): Any? {
        if (value == null && type.isMarkedNullable) return null
        val converted = when (type.classifier) {
            Int::class -> (value as? Number)?.toInt()
            Long::class -> (value as? Number)?.toLong()
            Double::class -> (value as? Number)?.toDouble()
            else -> value?.takeIf { (type.classifier as KClass<*>).isInstance(it) }
        }
        return converted ?: throw IllegalArgumentException("Cannot convert '$value' to $type")
    }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
    val data = ModuleDefinitionData()

    fun Name(name: String) { data.name = name }
    fun OnCreate(body: () -> Unit) { data.onCreate = body }
    fun OnDestroy(body: () -> Unit) { data.onDestroy = body }
    // The host's JavaScript side listens to every event the module sends.
    fun Events(@Suppress("UNUSED_PARAMETER") vararg names: String) {}

    fun register(name: String, types: List<KType>, body: (Array<Any?>) -> Any?) { data.functions[name] = types to body }

    fun Function(name: String, body: () -> Any?) = register(name, emptyList()) { body() }
    inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
        register(name, listOf(typeOf<P0>())) { body(it[0] as P0) }
    inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
        register(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
    inline fun <R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
        register(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

    // Calls run on the caller's thread here; the host resolves the JavaScript promise with the result.
    fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)
    inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) = Function(name, body)
    inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) = Function(name, body)
    inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
        Function(name, body)
}
