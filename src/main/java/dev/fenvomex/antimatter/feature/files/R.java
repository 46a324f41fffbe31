package dev.fenvomex.antimatter.feature.files;

public final class R {
    private R() {
    }
}
