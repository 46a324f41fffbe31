/*
 * Builds an AppDatabase for Dagger by taking a Context and a UserPreferencesRepository from two
 * providers and passing them to DatabaseModule.INSTANCE.provideAppDatabase. get() resolves both
 * providers on each call, context first, and keeps no instance itself, so whether one database is
 * shared depends on how the component scopes this factory.
 */
package dev.fenvomex.antimatter.core.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class DatabaseModule_ProvideAppDatabaseFactory implements Factory<AppDatabase> {
  private final Provider<Context> ctxProvider;

  private final Provider<UserPreferencesRepository> userPrefsProvider;

  public DatabaseModule_ProvideAppDatabaseFactory(Provider<Context> ctxProvider,
      Provider<UserPreferencesRepository> userPrefsProvider) {
    this.ctxProvider = ctxProvider;
    this.userPrefsProvider = userPrefsProvider;
  }

  @Override
  public AppDatabase get() {
    // Both providers are asked afresh on each call; nothing is cached here.
    return provideAppDatabase(ctxProvider.get(), userPrefsProvider.get());
  }

  /**
   * Converts javax.inject providers to Dagger's Provider type so both overloads build the same
   * kind of factory.
   */
  public static DatabaseModule_ProvideAppDatabaseFactory create(
      javax.inject.Provider<Context> ctxProvider,
      javax.inject.Provider<UserPreferencesRepository> userPrefsProvider) {
    return new DatabaseModule_ProvideAppDatabaseFactory(Providers.asDaggerProvider(ctxProvider), Providers.asDaggerProvider(userPrefsProvider));
  }

  public static DatabaseModule_ProvideAppDatabaseFactory create(Provider<Context> ctxProvider,
      Provider<UserPreferencesRepository> userPrefsProvider) {
    return new DatabaseModule_ProvideAppDatabaseFactory(ctxProvider, userPrefsProvider);
  }

  public static AppDatabase provideAppDatabase(Context ctx, UserPreferencesRepository userPrefs) {
    // checkNotNullFromProvides throws if the module method returns null, so a null database stops
    // here rather than reaching callers.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideAppDatabase(ctx, userPrefs));
  }
}
