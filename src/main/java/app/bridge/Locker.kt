/*
 * Runs each block under one reentrant lock, which a thread may re-enter.
 */
package app.bridge

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class Locker {
    private val lock = ReentrantLock()

    fun <T> withLock(block: () -> T): T = lock.withLock(block)
}
