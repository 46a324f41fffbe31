/*
 * Builds a ConnectionViewModel for Dagger by taking a BridgeWebSocket and a
 * UserPreferencesRepository from two providers each time get is called. Both create overloads
 * return the same factory type. The javax.inject overload first wraps its providers with
 * Providers.asDaggerProvider. newInstance is the only place the constructor is invoked, so get and
 * any direct caller build the view model the same way.
 */
package dev.fenvomex.antimatter.feature.connect;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import dev.fenvomex.antimatter.core.data.UserPreferencesRepository;
import dev.fenvomex.antimatter.core.network.BridgeWebSocket;

public final class ConnectionViewModel_Factory implements Factory<ConnectionViewModel> {
  private final Provider<BridgeWebSocket> webSocketProvider;

  private final Provider<UserPreferencesRepository> userPrefsProvider;

  public ConnectionViewModel_Factory(Provider<BridgeWebSocket> webSocketProvider,
      Provider<UserPreferencesRepository> userPrefsProvider) {
    this.webSocketProvider = webSocketProvider;
    this.userPrefsProvider = userPrefsProvider;
  }

  @Override
  public ConnectionViewModel get() {
    // Both providers are asked again on every call, so whether instances are shared is decided by
    // the providers, not by this factory.
    return newInstance(webSocketProvider.get(), userPrefsProvider.get());
  }

  public static ConnectionViewModel_Factory create(
      javax.inject.Provider<BridgeWebSocket> webSocketProvider,
      javax.inject.Provider<UserPreferencesRepository> userPrefsProvider) {
    return new ConnectionViewModel_Factory(Providers.asDaggerProvider(webSocketProvider), Providers.asDaggerProvider(userPrefsProvider));
  }

  public static ConnectionViewModel_Factory create(Provider<BridgeWebSocket> webSocketProvider,
      Provider<UserPreferencesRepository> userPrefsProvider) {
    return new ConnectionViewModel_Factory(webSocketProvider, userPrefsProvider);
  }

  public static ConnectionViewModel newInstance(BridgeWebSocket webSocket,
      UserPreferencesRepository userPrefs) {
    return new ConnectionViewModel(webSocket, userPrefs);
  }
}
