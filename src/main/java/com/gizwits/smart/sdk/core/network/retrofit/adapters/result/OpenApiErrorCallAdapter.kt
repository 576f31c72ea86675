/*
 * Wraps the calls of another Result call adapter so that a Result failing with an HttpException
 * whose error body parses to a non-zero errorCode becomes a failure with GizOpenApiException,
 * keeping that code and message and the HttpException as cause. Answers from both execute and
 * enqueue pass through withCloudError; the other methods forward to the wrapped call, and clone
 * wraps its copy again.
 */
package com.gizwits.smart.sdk.core.network.retrofit.adapters.result

import com.gizwits.smart.sdk.core.network.model.NetworkResponse
import com.gizwits.smart.sdk.exception.GizOpenApiException
import com.google.gson.Gson
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.lang.reflect.Type

/**
 * A failed answer that carries the cloud's `{error_code, error_message}` fails with a
 * GizOpenApiException of that code, instead of a bare HttpException.
 */
internal class OpenApiErrorCallAdapter(
    private val delegate: CallAdapter<Any?, Call<Result<Any?>>>
) : CallAdapter<Any?, Call<Result<Any?>>> {
    override fun responseType(): Type = delegate.responseType()

    override fun adapt(call: Call<Any?>): Call<Result<Any?>> = OpenApiErrorCall(delegate.adapt(call))

    private class OpenApiErrorCall(private val delegate: Call<Result<Any?>>) : Call<Result<Any?>> {
        override fun enqueue(callback: Callback<Result<Any?>>) = delegate.enqueue(object : Callback<Result<Any?>> {
            override fun onResponse(call: Call<Result<Any?>>, response: Response<Result<Any?>>) =
                callback.onResponse(this@OpenApiErrorCall, withCloudError(response))

            override fun onFailure(call: Call<Result<Any?>>, t: Throwable) = callback.onFailure(this@OpenApiErrorCall, t)
        })

        override fun execute(): Response<Result<Any?>> = withCloudError(delegate.execute())
        override fun clone(): Call<Result<Any?>> = OpenApiErrorCall(delegate.clone())
        override fun isExecuted() = delegate.isExecuted
        override fun cancel() = delegate.cancel()
        override fun isCanceled() = delegate.isCanceled
        override fun request(): Request = delegate.request()
        override fun timeout(): Timeout = delegate.timeout()

        private fun withCloudError(response: Response<Result<Any?>>): Response<Result<Any?>> {
            // Rewrites only a Response whose body is a Result failed with HttpException; successes
            // and other failures come back unchanged.
            val http = response.body()?.exceptionOrNull() as? HttpException ?: return response
            // A missing or malformed error body, or an error_code of 0, also leaves the answer as
            // it was.
            val error = runCatching {
                Gson().fromJson(http.response()?.errorBody()?.string(), NetworkResponse::class.java)
            }.getOrNull()?.takeIf { it.errorCode != 0 } ?: return response
            return Response.success(Result.failure(GizOpenApiException(error.errorCode, error.errorMessage, http)))
        }
    }
}
