/*
 * Puts a prepared task on the heap API's task queue when invoked, rather than running it directly.
 */
package app.heap.changes

import tasks.Task

internal class SessionDispatchTask(private val heapApi: HeapApiImpl, private val task: Task) : () -> Unit {
  override operator fun invoke() = HeapApiImpl.taskQueue(heapApi).enqueue(task)
}
