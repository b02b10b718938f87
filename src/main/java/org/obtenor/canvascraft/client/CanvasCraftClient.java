/*
 * Runs the texture studio's full pipeline on the game folder's resourcepacks directory when the
 * client starts. It also registers a JVM shutdown hook that dismisses the studio's workers on
 * exit.
 */
package org.obtenor.canvascraft.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public class CanvasCraftClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        PioneerTextureStudio.runFullStudioPipeline(FabricLoader.getInstance().getGameDir().resolve("resourcepacks"));
        Runtime.getRuntime().addShutdownHook(new Thread(PioneerTextureStudio::dismissStudioWorkers));
    }
}
