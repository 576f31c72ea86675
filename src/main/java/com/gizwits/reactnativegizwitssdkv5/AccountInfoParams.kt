package com.gizwits.reactnativegizwitssdkv5

/**
 * Account login and registration: the user name and password.
 */
data class AccountInfoParams(
  val username: String,
  val password: String
)
