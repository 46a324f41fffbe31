/*
 * Supplies a UserPreferencesRepository to Dagger by taking a Context from its provider and passing
 * it to DatabaseModule.INSTANCE.provideUserPrefs, with a static entry point usable without a
 * factory instance.
 */
package dev.fenvomex.antimatter.core.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class DatabaseModule_ProvideUserPrefsFactory implements Factory<UserPreferencesRepository> {
  private final Provider<Context> ctxProvider;

  public DatabaseModule_ProvideUserPrefsFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public UserPreferencesRepository get() {
    // The Context is fetched on every get(); any scoping is applied outside this class.
    return provideUserPrefs(ctxProvider.get());
  }

  public static DatabaseModule_ProvideUserPrefsFactory create(
      javax.inject.Provider<Context> ctxProvider) {
    return new DatabaseModule_ProvideUserPrefsFactory(Providers.asDaggerProvider(ctxProvider));
  }

  public static DatabaseModule_ProvideUserPrefsFactory create(Provider<Context> ctxProvider) {
    return new DatabaseModule_ProvideUserPrefsFactory(ctxProvider);
  }

  public static UserPreferencesRepository provideUserPrefs(Context ctx) {
    // A null result from the module method makes checkNotNullFromProvides throw instead of
    // returning null.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideUserPrefs(ctx));
  }
}
