/*
 * Common contract for parameter objects that carry a device id.
 */
package com.gizwits.reactnativegizwitssdkv5

interface DeviceParams {
  val id: String
}
