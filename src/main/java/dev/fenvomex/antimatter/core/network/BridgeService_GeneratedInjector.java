/*
 * Declares the hook through which a component injects fields into a BridgeService.
 */
package dev.fenvomex.antimatter.core.network;

public interface BridgeService_GeneratedInjector {
  void injectBridgeService(BridgeService bridgeService);
}
