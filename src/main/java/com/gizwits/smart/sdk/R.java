package com.gizwits.smart.sdk;

public final class R {
  private R() {}
}
