package expo.modules.ekwenative.example

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The example host: runs a file of steps (see the README) against the module under Robolectric.
 *   mvn -q test-compile exec:exec -Dsteps=example/share.steps
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
    @Test
    fun run() {
        val host = Host { synchronized(this) { println(it) } }
        File(System.getProperty("ekwe.steps")).forEachLine(action = host::step)
        host.close()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("ekwe.steps", args[0])
            val result = JUnitCore.runClasses(ExampleHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
