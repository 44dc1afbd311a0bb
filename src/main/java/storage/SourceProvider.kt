/*
 * Holds no state; instances are made only through its Builder.
 */
package storage

class SourceProvider private constructor() {
    class Builder {
        fun build() = SourceProvider()
    }
}
