/*
 * Resumes GizBleDeviceHandler.connect after a suspension by keeping the delivered result, setting
 * the sign bit of label and invoking connect again with this object as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.gizwits.smart.sdk.bluetooth

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class ConnectContinuation(val handler: GizBleDeviceHandler, completion: Continuation<Any?>?): ContinuationImpl(completion) {

	var i0: Int = 0

	var i1: Int = 0

	var i2: Int = 0

	var label: Int = 0

	var l0: Any? = null

	var l1: Any? = null

	var result: kotlin.Result<Any?>? = null

	public override fun invokeSuspend(result: kotlin.Result<Any?>): Any? {
	        this.result = result
	        // Sign bit marks a resumption of the suspended call
	        this.label = this.label or Int.MIN_VALUE
        	@Suppress("UNCHECKED_CAST")
        	val tmp = (handler::connect as (Continuation<Any?>) -> Any?)(this)
        	// A COROUTINE_SUSPENDED return is handed back untouched so the call stays pending; any
        	// other value is wrapped as a successful Result.
        	if (tmp == COROUTINE_SUSPENDED) return tmp
        	return kotlin.Result.success<Any?>(tmp)
    	}
}
