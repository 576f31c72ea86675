package com.gizwits.smart.sdk.lan;

public final class R {
  private R() {}
}
