/*
 * Holds the ChatViewModel class name as a string map key, with a typed static field referring to
 * the class.
 */
package dev.fenvomex.antimatter.feature.chat;

public final class ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "dev.fenvomex.antimatter.feature.chat.ChatViewModel";

  static ChatViewModel keepFieldType;
}
