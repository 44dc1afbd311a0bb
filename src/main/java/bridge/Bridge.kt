/*
 * An object with no state, made only through its Builder.
 */
package bridge

class Bridge private constructor() {
    class Builder {
        fun build() = Bridge()
    }
}
