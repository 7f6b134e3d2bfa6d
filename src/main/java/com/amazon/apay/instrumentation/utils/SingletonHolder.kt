/*
 * Lazily builds one T from the argument of the first getInstance call and caches it; clear drops
 * it so a later call builds again.
 */
package com.amazon.apay.instrumentation.utils

open class SingletonHolder<out T, in A>(initializer: (A) -> T) {
    private val initializer: (A) -> T = initializer

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val checkInstance = instance
        if (checkInstance != null) {
            return checkInstance
        }

        // Re-checking inside the lock stops two racing first calls from both running initializer.
        return synchronized(this) {
            val checkInstanceAgain = instance
            if (checkInstanceAgain != null) {
                checkInstanceAgain
            } else {
                val createdInstance = initializer(arg)
                instance = createdInstance
                createdInstance
            }
        }
    }
    fun clear() {
        instance = null
    }
}
