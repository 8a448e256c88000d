/*
 * Builds one shared instance lazily from the argument of whichever getInstance call comes first,
 * and returns that same instance to every later caller.
 */
package com.jaltevik

/**
 * Makes one instance, from the argument of the first getInstance call.
 */
open class SingletonHolder<T, A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator(arg).also { instance = it }
    }
}
