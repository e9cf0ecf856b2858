package io.veldatra.callwebview;

// 占位 R
public final class R {
  private R() {}
}
