/*
 * One-method callback for when key generation is done; usable as a lambda.
 */
package callbacks

fun interface KeyGenerationCallback {
    fun onKeysGenerated()
}
