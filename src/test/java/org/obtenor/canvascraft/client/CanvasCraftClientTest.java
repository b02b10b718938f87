/*
 * Checks the client end to end by starting it through FabricLoader.main, which reads
 * fabric.mod.json from the class path and calls each client entrypoint's onInitializeClient, so
 * the full pipeline runs over three textures in the game folder's resourcepacks directory.
 */
package org.obtenor.canvascraft.client;

import static org.obtenor.canvascraft.client.PioneerTextureStudioTest.assertLogged;
import static org.obtenor.canvascraft.client.PioneerTextureStudioTest.log;
import static org.obtenor.canvascraft.client.PioneerTextureStudioTest.pngs;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CanvasCraftClientTest {

    @Test
    void loaderRunsTheFullPipelineOnResourcePacks(@TempDir Path game) throws IOException {
        // Clears results left by other tests, so the counts asserted below come only from the
        // three textures made here.
        PioneerTextureStudio.dismissStudioWorkers();
        pngs(game.resolve("resourcepacks"), 3);

        assertLogged(log(() -> {
            try {
                FabricLoader.main(new String[] {game.toString()});
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so any failure from starting the
                // loader is rethrown unchecked and still fails the test.
                throw new IllegalStateException(e);
            }
        }), "Total textures polished: 3", "atlas target: 512x512", "Medium detail: 1",
            "sRGB textures: 3", "Full pioneer studio pipeline completed");
    }
}
