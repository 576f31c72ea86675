/*
 * Wraps either a value or an error, and success is decided only by error being null. So
 * failure(null) reports success, and success(null) carries a null value. onSuccess and onFailure
 * return the same instance, so calls can be chained.
 */
package com.gizwits.smart.sdk.common

class GizResult<out T, out E : Throwable> private constructor(val value: T?, private val error: E?) {

    companion object {

        fun <T, E : Throwable> success(value: T?): GizResult<T, E> = GizResult(value, null)
        fun <T, E : Throwable> failure(error: E?): GizResult<T, E> = GizResult(null, error)
    }

    fun isSuccess(): Boolean = error == null

    fun isFailure(): Boolean = error != null

    fun onSuccess(action: (T?) -> Unit): GizResult<T, E> {
        if (isSuccess()) {
            action(value)
        }
        return this
    }

    fun onFailure(action: (E) -> Unit): GizResult<T, E> {
        val exception = exceptionOrNull()
        if (exception != null) {
            action(exception)
        }
        return this
    }

    fun exceptionOrNull(): E? = error

    fun <R> map(transform: (T?) -> R): GizResult<R, E> {
        return if (isSuccess()) {
            success(transform(value))
        } else {
            // The same error is passed through with only the value type changed, and transform is
            // never called.
            failure(error)
        }
    }
}
