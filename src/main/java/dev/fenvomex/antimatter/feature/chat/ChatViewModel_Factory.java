/*
 * Creates ChatViewModel instances for Hilt from four dependencies: a Context, a BridgeWebSocket, a
 * UserPreferencesRepository and an AppDao. Providers are stored at construction; get() resolves
 * all four in declaration order and passes them to newInstance, which calls the ChatViewModel
 * constructor directly. The two create overloads accept either javax.inject or Dagger providers,
 * converting the former, so callers of either API end up with the same factory.
 */
package dev.fenvomex.antimatter.feature.chat;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import dev.fenvomex.antimatter.core.data.AppDao;
import dev.fenvomex.antimatter.core.data.UserPreferencesRepository;
import dev.fenvomex.antimatter.core.network.BridgeWebSocket;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<BridgeWebSocket> webSocketProvider;

  private final Provider<UserPreferencesRepository> userPrefsProvider;

  private final Provider<AppDao> appDaoProvider;

  /**
   * Holds providers rather than values so each get() can resolve its dependencies at call time.
   */
  public ChatViewModel_Factory(Provider<Context> contextProvider,
      Provider<BridgeWebSocket> webSocketProvider,
      Provider<UserPreferencesRepository> userPrefsProvider, Provider<AppDao> appDaoProvider) {
    this.contextProvider = contextProvider;
    this.webSocketProvider = webSocketProvider;
    this.userPrefsProvider = userPrefsProvider;
    this.appDaoProvider = appDaoProvider;
  }

  @Override
  public ChatViewModel get() {
    // The four providers are resolved left to right on every call, so each view model receives
    // whatever instances they return at that moment.
    return newInstance(contextProvider.get(), webSocketProvider.get(), userPrefsProvider.get(), appDaoProvider.get());
  }

  public static ChatViewModel_Factory create(
      javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<BridgeWebSocket> webSocketProvider,
      javax.inject.Provider<UserPreferencesRepository> userPrefsProvider,
      javax.inject.Provider<AppDao> appDaoProvider) {
    return new ChatViewModel_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(webSocketProvider), Providers.asDaggerProvider(userPrefsProvider), Providers.asDaggerProvider(appDaoProvider));
  }

  public static ChatViewModel_Factory create(Provider<Context> contextProvider,
      Provider<BridgeWebSocket> webSocketProvider,
      Provider<UserPreferencesRepository> userPrefsProvider, Provider<AppDao> appDaoProvider) {
    return new ChatViewModel_Factory(contextProvider, webSocketProvider, userPrefsProvider, appDaoProvider);
  }

  /**
   * Arguments go straight to the constructor with no null check, unlike the module-backed
   * factories.
   */
  public static ChatViewModel newInstance(Context context, BridgeWebSocket webSocket,
      UserPreferencesRepository userPrefs, AppDao appDao) {
    return new ChatViewModel(context, webSocket, userPrefs, appDao);
  }
}
