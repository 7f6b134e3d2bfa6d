package com.amazon.apay.instrumentationlib.utils

/* Holds a single lazily created instance built from one argument. */

open class SingletonHolder<out T: Any, in A>(constructor: (A) -> T) {

    private val constructor: (A) -> T = constructor

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T  = instance ?: synchronized(this) {
        instance ?: constructor(arg).also { instance = it }
    }

    /**
     * The next getInstance builds a fresh instance from its own argument.
     */
    fun clear() {
        instance = null
    }
}
