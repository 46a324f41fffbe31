/*
 * Produces BridgeWebSocket instances for Dagger: get() takes a Context from its provider and
 * delegates to NetworkModule.INSTANCE.provideBridgeWebSocket through a static method that rejects
 * a null result.
 */
package dev.fenvomex.antimatter.core.network;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class NetworkModule_ProvideBridgeWebSocketFactory implements Factory<BridgeWebSocket> {
  private final Provider<Context> ctxProvider;

  public NetworkModule_ProvideBridgeWebSocketFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public BridgeWebSocket get() {
    // Each get() calls into the module again; sharing one socket relies on scoping applied outside
    // this factory.
    return provideBridgeWebSocket(ctxProvider.get());
  }

  public static NetworkModule_ProvideBridgeWebSocketFactory create(
      javax.inject.Provider<Context> ctxProvider) {
    return new NetworkModule_ProvideBridgeWebSocketFactory(Providers.asDaggerProvider(ctxProvider));
  }

  public static NetworkModule_ProvideBridgeWebSocketFactory create(
      Provider<Context> ctxProvider) {
    return new NetworkModule_ProvideBridgeWebSocketFactory(ctxProvider);
  }

  public static BridgeWebSocket provideBridgeWebSocket(Context ctx) {
    // checkNotNullFromProvides throws rather than letting a null socket reach callers.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideBridgeWebSocket(ctx));
  }
}
