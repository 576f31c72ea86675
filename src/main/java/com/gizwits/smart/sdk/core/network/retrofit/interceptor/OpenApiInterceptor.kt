/*
 * Wraps each outgoing request body in a JSON envelope carrying the app key and a version, adds id
 * and auth headers once the SDK is registered, then logs the request and the response and checks
 * the response's code field. intercept drives this, using the two body readers for the envelope
 * and the logs, and md5 for the auth header. A code other than 200 is only logged, and the
 * response from the chain is returned unchanged.
 */
package com.gizwits.smart.sdk.core.network.retrofit.interceptor

import com.gizwits.smart.sdk.GizSDKManager
import com.gizwits.smart.sdk.GizSDKManagerImpl
import com.gizwits.smart.sdk.log.GizLog
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import org.json.JSONObject

class OpenApiInterceptor : Interceptor {
    /**
     * Writes the body into a fresh okio buffer and reads it back as UTF-8. It returns an empty
     * string when the body is null or when writing fails.
     */
    fun requestBodyToString(requestBody: RequestBody?): String {
        if (requestBody == null) return ""
        val buffer = Buffer()
        return try {
            requestBody.writeTo(buffer)
            buffer.readUtf8()
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }
    }

    fun responseBodyToString(responseBody: ResponseBody?): String {
        if (responseBody == null) return ""
        val source = responseBody.source()
        source.request(Long.MAX_VALUE) // 请求全部内容
        // Cloning the buffered bytes leaves the source unread, so code later in the chain can
        // still consume the response body after it is logged and parsed here.
        val buffer = source.buffer.clone()
        return buffer.readUtf8()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val origin = chain.request().newBuilder()

        val url = request.url.encodedPath

        var newBody: RequestBody? = null
        if (request.body != null) {
            val envelope = JSONObject()
            val bodyStr = requestBodyToString(request.body)

            // A body that parses as a JSON object is nested as an object under data. Any other
            // text is stored there as a plain string.
            try {
                val dataJson = JSONObject(bodyStr)
                envelope.put("data", dataJson)
            } catch (e: Exception) {
                envelope.put("data",bodyStr)
            }


            envelope.put("appKey",GizSDKManagerImpl.configuration.appID)
            envelope.put("version","1.0")
            newBody = RequestBody.create("application/json".toMediaTypeOrNull(),envelope.toString())
            origin.method(request.method,newBody)
        }
        // The auth value is the MD5 of the app id followed directly by the app secret, and it is
        // only added after registration.
        if (GizSDKManager.isRegistered()) {
            val configuration = GizSDKManager.configuration
            val appID = configuration.appID
            val appSecret = configuration.appSecret
            origin.addHeader(APPLICATION_ID_HEADER_NAME, appID)
            origin.addHeader(APPLICATION_AUTH_NAME, md5("$appID$appSecret"))
        }
        val newRequest = origin.build()
        GizLog.logger.i("fetch Request: ${newRequest.method} ${newRequest.url} Body: ${requestBodyToString(newRequest.body)}")

        val response: Response = chain.proceed(newRequest)
        val originBody = response.body
        GizLog.logger.i("fetch Response:url ${url} code:${response.code} message:${response.message} Body: ${responseBodyToString(originBody)}")




        // A body that is not a JSON object, or that has no code field, throws inside this block
        // and is only logged.
        try {
            val bodyStr = responseBodyToString(originBody)
            val body =
                JSONObject(bodyStr)


            // The datapoint path counts as success without reading a code. Other paths accept an
            // int or a numeric string, and anything else maps to -1.
            val res = if (url == "/app/datapoint"){
                200
            }else{
                when (val ret = body.get("code"))
                {
                    is Int -> ret
                    is String -> {
                        try{
                            ret.toInt()
                        }catch (e :NumberFormatException){
                            -1
                        }
                    }
                    else -> -1

                }
            }
            if (res != 200) {
                throw Exception(bodyStr)
            }





        } catch (e :Exception ) {
            GizLog.logger.e(e)
        }


        return response
    }

    private fun md5(string: String): String {
        val md5 = MessageDigest.getInstance("MD5")
        val digest = md5.digest(string.toByteArray())
        val bigInteger = BigInteger(1, digest)
        // BigInteger drops leading zero bytes, so the padding restores all 32 hex digits. For
        // example, a digest starting with 0x0a would otherwise print as 31 characters.
        return bigInteger.toString(16).padStart(32, '0')
    }

    companion object {
        private const val APPLICATION_ID_HEADER_NAME = "X-Gizwits-Application-Id"
        private const val APPLICATION_AUTH_NAME = "X-Gizwits-Application-Auth"
    }
}
