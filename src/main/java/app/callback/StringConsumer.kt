/*
 * Declares a one-method callback that receives a single non-null String.
 */
package app.callback

interface StringConsumer {
    fun accept(value: String)
}
