package `in`

import java.security.SecureRandom

/**
 * Masking clears the sign bit, so ids are non-negative and at most 2^53 - 1 (9007199254740991),
 * which is exactly representable as a double.
 */
internal object RandomIdGenerator {
    private val random = SecureRandom()

    // Keeps only the low 53 bits of the random value.
    fun nextId() = random.nextLong().and((1L shl 53) - 1).toString()
}
