package expo.modules.ekwenative

/**
 * Takes two string arguments and ignores them.
 * Always returns true.
 */
internal class AlwaysTrueFunction : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? {
        // The casts only check that both arguments are strings; a non-string throws.
        args[0] as String
        args[1] as String
        return true
    }
}
