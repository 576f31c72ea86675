/*
 * Builds the Retrofit call adapters for endpoints whose return type is Call<Result<T>> or
 * Deferred<Result<T>>, and returns null for every other return type. Each supported type is
 * unwrapped twice to reach T, whose type and raw class configure the adapter. Every adapter shares
 * the coroutine scope given to create.
 */
package com.gizwits.smart.sdk.core.network.retrofit.adapters.result

import com.skydoves.retrofit.adapters.result.internals.ResultCallAdapter
import com.skydoves.retrofit.adapters.result.internals.ResultDeferredCallAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlinx.coroutines.Deferred

/** [CallAdapter.Factory] for [Result]. */
class ResultCallAdapterFactory private constructor(private val coroutineScope: CoroutineScope) :
  CallAdapter.Factory() {

  override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit):
  CallAdapter<*, *>? {
    val rawType = getRawType(returnType)
    when (rawType) {
      // retrofit
      Call::class.java -> {
        // Example: for Call<Result<NetworkUserToken>>, callType is Result<NetworkUserToken>,
        // responseType is NetworkUserToken and rawResType is its class.
        val callType = getParameterUpperBound(0, returnType as ParameterizedType)
        // Returning null lets Retrofit try the next registered factory for a Call whose type
        // argument is not Result.
        if (getRawType(callType) != Result::class.java) return null
        val responseType = getParameterUpperBound(0, callType as ParameterizedType)
        val rawResType = getRawType(responseType)
        @Suppress("UNCHECKED_CAST")
        return OpenApiErrorCallAdapter(
          ResultCallAdapter(responseType, rawResType, coroutineScope) as CallAdapter<Any?, Call<Result<Any?>>>
        )
      }
      // coroutine
      Deferred::class.java -> {
        val callType = getParameterUpperBound(0, returnType as ParameterizedType)
        if (getRawType(callType) != Result::class.java) return null
        val responseType = getParameterUpperBound(0, callType as ParameterizedType)
        val rawResType = getRawType(responseType)
        // Unlike the Call branch, the Deferred adapter is not wrapped in OpenApiErrorCallAdapter.
        return ResultDeferredCallAdapter<Nothing>(responseType, rawResType, coroutineScope)
      }
      else -> return null
    }
  }

  companion object {
    @JvmStatic
    fun create(
      coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    ): ResultCallAdapterFactory {
      // With no argument, the adapters share a new scope on Dispatchers.IO.
      return ResultCallAdapterFactory(coroutineScope)
    }
  }
}
