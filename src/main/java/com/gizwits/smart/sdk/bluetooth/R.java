package com.gizwits.smart.sdk.bluetooth;

public final class R {
  private R() {}
}
