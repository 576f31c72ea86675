package com.gizwits.smart.sdk.mqtt;

public final class R {
  private R() {}
}
