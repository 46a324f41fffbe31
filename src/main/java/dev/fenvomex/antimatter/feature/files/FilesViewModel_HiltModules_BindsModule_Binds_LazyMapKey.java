package dev.fenvomex.antimatter.feature.files;

public final class FilesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  // Keeps a reference to the key class type.
  static FilesViewModel keepFieldType;

  /**
   * Must equal FilesViewModel's fully qualified name, because the key is matched by this string.
   */
  public static String lazyClassKeyName = "dev.fenvomex.antimatter.feature.files.FilesViewModel";
}
