/*
 * Singleton observer registry keyed by notification name. addObserver appends to that name's list,
 * postNotification calls each listed observer in insertion order, and removeObserver drops one
 * entry.
 */
package com.gizwits.smart.sdk.core.module

internal object GizConfigNotificationCenter {
    private val observers = mutableMapOf<String, MutableList<Observer>>()

    fun addObserver(name: String, observer: Observer) {
        // Duplicates are kept, so adding the same observer twice gives two callbacks per post.
        observers[name] = (observers[name] ?: mutableListOf()).apply { this.add(observer) }
    }

    fun removeObserver(name: String, observer: Observer) {
        observers[name]?.remove(observer)
    }

    fun postNotification(name: String, data: Any? = null) {
        observers[name]?.forEach { observer ->
            observer.onNotification(name, data)
        }
    }
}
