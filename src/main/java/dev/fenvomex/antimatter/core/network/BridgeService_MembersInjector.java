/*
 * Fills the webSocket field of a BridgeService with a BridgeWebSocket from its provider:
 * injectMembers fetches the value and injectWebSocket performs the assignment.
 */
package dev.fenvomex.antimatter.core.network;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class BridgeService_MembersInjector implements MembersInjector<BridgeService> {
  private final Provider<BridgeWebSocket> webSocketProvider;

  public BridgeService_MembersInjector(Provider<BridgeWebSocket> webSocketProvider) {
    this.webSocketProvider = webSocketProvider;
  }

  public static MembersInjector<BridgeService> create(
      Provider<BridgeWebSocket> webSocketProvider) {
    return new BridgeService_MembersInjector(webSocketProvider);
  }

  public static MembersInjector<BridgeService> create(
      javax.inject.Provider<BridgeWebSocket> webSocketProvider) {
    return new BridgeService_MembersInjector(Providers.asDaggerProvider(webSocketProvider));
  }

  @Override
  public void injectMembers(BridgeService instance) {
    // The provider is consulted on each injection, so injecting twice may set a different instance
    // unless the provider is scoped.
    injectWebSocket(instance, webSocketProvider.get());
  }

  public static void injectWebSocket(BridgeService instance, BridgeWebSocket webSocket) {
    // Plain field write, so the field must stay visible from this package.
    instance.webSocket = webSocket;
  }
}
