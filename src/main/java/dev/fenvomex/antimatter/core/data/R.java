package dev.fenvomex.antimatter.core.data;

public final class R {
  private R() {
  }
}
