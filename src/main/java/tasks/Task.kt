/*
 * A task takes no arguments, returns nothing and runs for its effect.
 */
package tasks

typealias Task = () -> Unit
