package com.gizwits.smart.sdk

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.annotations.SerializedName

/**
 * Gson keeps only the fields marked with @SerializedName, so a profile's Context or ScanResult
 * stays out of its JSON.
 */
internal class SerializedNameExclusionStrategy : ExclusionStrategy {
    override fun shouldSkipField(f: FieldAttributes): Boolean =
        f.getAnnotation(SerializedName::class.java) == null

    override fun shouldSkipClass(clazz: Class<*>): Boolean = false
}
