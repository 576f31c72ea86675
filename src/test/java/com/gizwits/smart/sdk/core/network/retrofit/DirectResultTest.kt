/*
 * Checks that the project's ResultCallAdapterFactory, followed by unboxingDirectResults, gives a
 * suspending Result<String> the right value even when the Call completes inside enqueue, before
 * the caller suspends. No network is used: an OkHttp interceptor answers every request with the
 * status code named in its "code" query and the body "hello". A wrapping CallAdapter.Factory
 * passes each request to the project's factory and only swaps enqueue for a synchronous execute.
 */
package com.gizwits.smart.sdk.core.network.retrofit

import com.gizwits.smart.sdk.core.network.retrofit.adapters.result.ResultCallAdapterFactory
import com.gizwits.smart.sdk.core.network.retrofit.adapters.result.unboxingDirectResults
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import java.lang.reflect.Type

class DirectResultTest {
    interface Api {
        @GET("x")
        suspend fun x(@Query("code") code: Int): Result<String>
    }

    /** The project's adapters, with each answer delivered inside enqueue: the call never suspends. */
    private val api = Retrofit.Builder().baseUrl("http://localhost/")
        .client(OkHttpClient.Builder().addInterceptor(Interceptor { chain ->
            val code = chain.request().url.queryParameter("code")!!.toInt()
            okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("-")
                .body("hello".toResponseBody("text/plain".toMediaType())).build()
        }).build())
        .addConverterFactory(ScalarsConverterFactory.create())
        .addCallAdapterFactory(object : CallAdapter.Factory() {
            private val project = ResultCallAdapterFactory.create()
            override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
                @Suppress("UNCHECKED_CAST")
                val inner = project.get(returnType, annotations, retrofit) as CallAdapter<Any, Call<Any>>? ?: return null
                return object : CallAdapter<Any, Call<Any>> {
                    override fun responseType() = inner.responseType()
                    /**
                     * Delegation keeps every Call method of the project's adapted call except
                     * enqueue.
                     */
                    override fun adapt(call: Call<Any>): Call<Any> = inner.adapt(call).let { adapted ->
                        object : Call<Any> by adapted {
                            // The callback runs on the calling thread with execute()'s response,
                            // so the answer exists before enqueue returns.
                            override fun enqueue(callback: Callback<Any>) = callback.onResponse(this, adapted.execute())
                        }
                    }
                }
            }
        })
        .build().create(Api::class.java).unboxingDirectResults()

    @Test
    fun answersBeforeTheCallSuspendsReadAsTheirValue() = runBlocking {
        // Status 200 becomes a success holding the scalar body "hello", and status 400 becomes a
        // failure even though a body is present.
        assertEquals("hello", api.x(200).getOrNull())
        assertTrue(api.x(400).isFailure)
    }
}
