/*
 * Typed keys for device properties: the type parameter ties each singleton key to its value type,
 * for example Mac to String and BleCapacity to BleCapability.
 */
package com.gizwits.smart.sdk.common

import com.gizwits.smart.sdk.core.capacity.BleCapability
import com.gizwits.smart.sdk.core.capacity.LanCapability
import com.gizwits.smart.sdk.core.capacity.MqttCapability

/**
 * Sealed, so an exhaustive when over these keys must cover all fifteen objects or add an else
 * branch.
 */
sealed interface DeviceAttribute<T> {
  object Id : DeviceAttribute<String>
  object Name : DeviceAttribute<String>
  object Sno : DeviceAttribute<String>
  object Mac : DeviceAttribute<String>

  object IsBind : DeviceAttribute<Boolean>

  object Remark : DeviceAttribute<String>
  object ProductName : DeviceAttribute<String>
  object ProductKey : DeviceAttribute<String>
  object DeviceId : DeviceAttribute<String>
  object DevicePasscode : DeviceAttribute<String>
  /**
   * Fully qualified because this key object shares its name with the DataPointConfig model class
   * it carries.
   */
  object DataPointConfig : DeviceAttribute<com.gizwits.smart.sdk.common.DataPointConfig>
  object DataPointConfigText : DeviceAttribute<String>

  object BleCapacity : DeviceAttribute<BleCapability>
  object MqttCapacity : DeviceAttribute<MqttCapability>
  object LanCapacity : DeviceAttribute<LanCapability>
}
