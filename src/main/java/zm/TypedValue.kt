package zm

/**
 * A property value that the caller turns into its own string.
 */
interface TypedValue {
    fun toPropertyString(): String
}
