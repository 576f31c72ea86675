/*
 * Plays the JavaScript side of the React Native bridge in tests. Building a JsHost creates a
 * ReactApplicationContext on the Robolectric application and a CatalystInstanceImpl holding the
 * native modules that RNGizSDKManagerPackage makes, sets an event emitter that records every event
 * into events, and initializes each module. call and send invoke a module method by reflection,
 * passing a map built from a JSON string and a callback; waitFor polls a condition while moving
 * the main looper forward. ok and errorCode read the callback's arguments as either a success
 * envelope or an error map.
 */
package com.gizwits.reactnativegizwitssdkv5

import android.os.Looper
import com.facebook.react.bridge.CatalystInstanceImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableNativeArray
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The JS side: makes the Giz modules from their package, calls their methods, records events. */
class JsHost {
    /**
     * Each event is recorded as its name and plain payload; the list copes with appends from other
     * threads while a test reads it.
     */
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val catalyst = CatalystInstanceImpl(RNGizSDKManagerPackage().createNativeModules(context))

    init {
        // The context gets its catalyst and emitter before any module's initialize runs, so events
        // sent during initialization are recorded too.
        context.initializeWithInstance(catalyst, DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
            events.add(name to plain(data))
        })
        catalyst.nativeModules.forEach { it.initialize() }
    }

    /** Calls `module.method(args, callback)` and waits for the callback's arguments, values made plain. */
    fun call(module: String, method: String, args: String = "{}", timeoutMillis: Long = 15000): List<Any?> {
        // Returns only the first callback's arguments; waitFor throws "timed out" if none arrives
        // within timeoutMillis.
        val answer = send(module, method, args)
        waitFor(timeoutMillis) { answer.isNotEmpty() }
        return answer.first()
    }

    /** Calls `module.method(args, callback)`; each callback's arguments, values made plain, join the list. */
    fun send(module: String, method: String, args: String = "{}"): List<List<Any?>> {
        val answer = CopyOnWriteArrayList<List<Any?>>()
        // Looks up the module by its registered name.
        val target = catalyst.getNativeModule(module)
        // The method is found by name alone and called with exactly two arguments: the args string
        // parsed as a JSON object and turned into a writable map, and a callback; invalid JSON
        // throws before the call.
        target.javaClass.methods.first { it.name == method }.invoke(
            target,
            GizRNCallbackManager.jsonObject2WriteableMap(JSONObject(args)),
            com.facebook.react.bridge.Callback { values -> answer.add(values.map(::plain)) }
        )
        // The list comes back at once and fills as callbacks fire, so an empty list means no
        // answer yet.
        return answer
    }

    fun waitFor(timeoutMillis: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The clock moves too, for answers posted with a delay (the BLE module's).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    companion object {
        /**
         * Turns native maps and arrays into HashMap and ArrayList so tests can compare them with
         * plain collections; other values pass through unchanged.
         */
        fun plain(value: Any?): Any? = when (value) {
            is ReadableNativeMap -> value.toHashMap()
            is ReadableNativeArray -> value.toArrayList()
            else -> value
        }

        @Suppress("UNCHECKED_CAST")
        fun ok(answer: List<Any?>): Any? {
            // A null first argument means no error; otherwise the check fails and shows the whole
            // answer.
            check(answer[0] == null) { "failed: $answer" }
            val envelope = answer[1] as Map<String, Any?>
            // The second argument must be an envelope with success true, error 0.0 and an empty
            // message; numbers from the bridge are Doubles, hence 0.0.
            check(envelope["success"] == true && envelope["error"] == 0.0 && envelope["message"] == "") { "envelope: $envelope" }
            return envelope["data"]
        }

        @Suppress("UNCHECKED_CAST")
        fun errorCode(answer: List<Any?>): Int {
            val error = answer[0] as Map<String, Any?>
            check(error["success"] == false)
            // The code comes as a Double and is cut to Int for comparison with error codes.
            return (error["error"] as Double).toInt()
        }
    }
}
