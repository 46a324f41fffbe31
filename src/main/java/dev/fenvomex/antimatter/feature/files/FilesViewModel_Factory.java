/*
 * Builds a FilesViewModel for Dagger from a BridgeWebSocket provider, which is asked again on
 * every get call. Both create overloads produce the same factory, and the javax.inject one first
 * wraps its provider with Providers.asDaggerProvider. newInstance is the only place the
 * constructor is called.
 */
package dev.fenvomex.antimatter.feature.files;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import dev.fenvomex.antimatter.core.network.BridgeWebSocket;

public final class FilesViewModel_Factory implements Factory<FilesViewModel> {
  private final Provider<BridgeWebSocket> webSocketProvider;

  public FilesViewModel_Factory(Provider<BridgeWebSocket> webSocketProvider) {
    this.webSocketProvider = webSocketProvider;
  }

  @Override
  public FilesViewModel get() {
    return newInstance(webSocketProvider.get());
  }

  public static FilesViewModel_Factory create(
      javax.inject.Provider<BridgeWebSocket> webSocketProvider) {
    return new FilesViewModel_Factory(Providers.asDaggerProvider(webSocketProvider));
  }

  public static FilesViewModel_Factory create(Provider<BridgeWebSocket> webSocketProvider) {
    return new FilesViewModel_Factory(webSocketProvider);
  }

  public static FilesViewModel newInstance(BridgeWebSocket webSocket) {
    return new FilesViewModel(webSocket);
  }
}
