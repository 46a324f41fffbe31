package dev.fenvomex.antimatter.feature.connect;

public final class ConnectionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a reference to the key class type.
  static ConnectionViewModel keepFieldType;

  /**
   * Must equal ConnectionViewModel's fully qualified name, because the key is matched by this
   * string.
   */
  public static String lazyClassKeyName = "dev.fenvomex.antimatter.feature.connect.ConnectionViewModel";
}
