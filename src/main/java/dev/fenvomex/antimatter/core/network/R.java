package dev.fenvomex.antimatter.core.network;

public final class R {
  private R() {
  }
}
