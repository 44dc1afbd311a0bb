package tasks

import `in`.CallbackExecutor

/**
 * Runs tasks one at a time, in the order enqueued, off the caller's thread.
 */
internal class TaskQueue {
    private val executor = CallbackExecutor()

    fun enqueue(task: Task) = executor.execute(task)
}
