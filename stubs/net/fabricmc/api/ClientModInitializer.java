// Stand-in for Fabric Loader's API, which the game provides at run time; not part of the mod's jar.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
