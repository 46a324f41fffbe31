package dev.fenvomex.antimatter.feature.chat;

public final class R {
  private R() {
  }
}
