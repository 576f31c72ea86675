package com.gizwits.smart.sdk.core.network.retrofit.adapters.result

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * A suspend function returning kotlin.Result that completes without suspending has to return the
 * Result's inline value; Retrofit's proxy returns the boxed Result, which the caller then reads as
 * a Result holding a Result (a ClassCastException on use) whenever the answer arrives before the
 * call suspends. This proxy unboxes such direct returns; suspended calls pass through as they are.
 */
internal inline fun <reified T : Any> T.unboxingDirectResults(): T {
    val target = this
    val inlineValue = Result::class.java.getDeclaredField("value").apply { isAccessible = true }
    return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        val returned = try {
            method.invoke(target, *(args ?: emptyArray()))
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        if (returned is Result<*>) inlineValue.get(returned) else returned
    } as T
}
