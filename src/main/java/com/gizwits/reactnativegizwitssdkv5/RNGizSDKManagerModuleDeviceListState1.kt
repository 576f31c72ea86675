package com.gizwits.reactnativegizwitssdkv5

import com.gizwits.smart.sdk.GizDevice

internal suspend fun RNGizSDKManagerModuleDeviceListState1(list1: List<GizDevice>, list2: List<GizDevice>, list3: List<GizDevice>): List<GizDevice>{
    // Joins the lists in argument order, then drops equal duplicates and keeps the first
    // occurrence. For example, [a,b], [b], [c] gives [a,b,c].
    return arrayListOf<List<GizDevice>>().apply {  add(list1); add(list2); add(list3)}.flatten().distinct()
}
