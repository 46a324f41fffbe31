package dev.fenvomex.antimatter.feature.connect;

public final class R {
    private R() {
    }
}
