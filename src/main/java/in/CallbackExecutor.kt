package `in`

import java.util.concurrent.Executors

/**
 * Runs callbacks one at a time, in the order given, on a thread of its own.
 */
internal class CallbackExecutor {
    private val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

    fun execute(callback: () -> Unit) = executor.execute(callback)
}
