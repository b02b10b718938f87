/*
 * Tests each studio stage on small PNG trees in a temporary folder, by capturing the log the call
 * prints to System.err and checking that it holds the expected lines. The static helpers png,
 * pngs, log and assertLogged are shared with the client test. The studio keeps results between
 * calls until dismissStudioWorkers is called, so every test starts by calling it.
 */
package org.obtenor.canvascraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PioneerTextureStudioTest {

    /**
     * JUnit gives each test its own empty folder, so files from one test never reach another.
     */
    @TempDir
    Path art;

    /**
     * Writes a blank 2x2 image of the given BufferedImage type and creates any missing parent
     * folders; the type is what the colorspace test varies.
     */
    static void png(Path file, int type) throws IOException {
        Files.createDirectories(file.getParent());
        ImageIO.write(new BufferedImage(2, 2, type), "png", file.toFile());
    }

    /**
     * Names the files t0.png up to t(count-1).png, so calling this twice on one folder overwrites
     * files instead of adding them.
     */
    static void pngs(Path dir, int count) throws IOException {
        for (int i = 0; i < count; i++) {
            png(dir.resolve("t" + i + ".png"), BufferedImage.TYPE_INT_ARGB);
        }
    }

    /** The studio's log, which slf4j-simple prints to System.err, during the call. */
    static String log(Runnable call) {
        // Keeps the real stream so the finally block can restore it even when the call throws.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Auto-flush pushes every printed line into the buffer before it is read.
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            call.run();
        } finally {
            System.setErr(err);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static void assertLogged(String log, String... lines) {
        for (String line : lines) {
            // A plain substring match; on failure the message shows the whole captured log.
            assertTrue(log.contains(line), "missing \"" + line + "\" in:\n" + log);
        }
    }

    @BeforeEach
    void reset() {
        PioneerTextureStudio.dismissStudioWorkers();
    }

    @Test
    void polishTexturesFindsPngsInNestedFoldersOnly() throws IOException {
        png(art.resolve("a.png"), BufferedImage.TYPE_INT_ARGB);
        png(art.resolve("blocks/b.png"), BufferedImage.TYPE_INT_RGB);
        // Expects the upper-case .PNG extension to count while the text file is skipped, giving
        // three textures.
        png(art.resolve("blocks/stone/c.PNG"), BufferedImage.TYPE_BYTE_GRAY);
        Files.writeString(art.resolve("blocks/notes.txt"), "not a texture");

        assertLogged(log(() -> PioneerTextureStudio.polishTextures(art)),
            "Found 3 textures ready for polishing", "Total textures polished: 3");
    }

    @Test
    void polishTexturesEndsQuietlyWithoutTextures() {
        // Both a missing folder and a null path are expected to print nothing at all, while an
        // existing empty folder logs a message.
        assertEquals("", log(() -> PioneerTextureStudio.polishTextures(art.resolve("missing"))));
        assertEquals("", log(() -> PioneerTextureStudio.polishTextures(null)));
        assertLogged(log(() -> PioneerTextureStudio.polishTextures(art)), "No textures found in this canvas");
    }

    @Test
    void composeTextureAtlasesLogsAtlasMipsAndPieces() throws IOException {
        pngs(art, 3);

        assertLogged(log(() -> PioneerTextureStudio.composeTextureAtlases(art)),
            "atlas target: 512x512", "9 mip levels created", "1 atlas piece(s)");
    }

    @Test
    void atlasGrowsPastSixteenTextures() throws IOException {
        pngs(art, 16);
        assertLogged(log(() -> PioneerTextureStudio.composeTextureAtlases(art)), "atlas target: 512x512");

        // The seventeenth texture goes in a subfolder so it doesn't overwrite t0.png, and 17
        // textures are expected to double the atlas to 1024x1024.
        pngs(art.resolve("more"), 1);
        assertLogged(log(() -> PioneerTextureStudio.composeTextureAtlases(art)), "atlas target: 1024x1024");
    }

    @Test
    void analyzeArtworkMaterialsSplitsPriorities() throws IOException {
        // Seven textures are expected to split as two high, three medium and two low.
        pngs(art, 7);

        assertLogged(log(() -> PioneerTextureStudio.analyzeArtworkMaterials(art)),
            "High-detail textures: 2", "Medium detail: 3", "Low detail: 2");
    }

    @Test
    void normalizeArtColorspacesClassifiesEachImage() throws IOException {
        png(art.resolve("gray.png"), BufferedImage.TYPE_BYTE_GRAY);
        png(art.resolve("rgba.png"), BufferedImage.TYPE_INT_ARGB);
        png(art.resolve("rgb.png"), BufferedImage.TYPE_INT_RGB);

        // The client test expects three ARGB images to give three sRGB textures, so here ARGB
        // counts as sRGB, RGB as linear and gray as grayscale.
        assertLogged(log(() -> PioneerTextureStudio.normalizeArtColorspaces(art)),
            "sRGB textures: 1", "Linear textures: 1", "Grayscale textures: 1");
    }

    @Test
    void dismissStudioWorkersLetsTexturesBePolishedAgain() throws IOException {
        pngs(art, 2);
        assertLogged(log(() -> PioneerTextureStudio.polishTextures(art)), "Total textures polished: 2");
        // A second call on the same folder still reports two textures.
        assertLogged(log(() -> PioneerTextureStudio.polishTextures(art)), "Total textures polished: 2");

        Files.delete(art.resolve("t1.png"));
        // Only after dismissal is the deletion of t1.png expected to show, giving one texture.
        PioneerTextureStudio.dismissStudioWorkers();
        assertLogged(log(() -> PioneerTextureStudio.polishTextures(art)), "Total textures polished: 1");
    }

    @Test
    void sameNameInTwoFoldersIsPolishedOnce() throws IOException {
        png(art.resolve("one/grass.png"), BufferedImage.TYPE_INT_ARGB);
        png(art.resolve("two/grass.png"), BufferedImage.TYPE_INT_ARGB);

        // Both files are expected to be found, but the shared name grass.png is expected to be
        // polished only once.
        assertLogged(log(() -> PioneerTextureStudio.polishTextures(art)),
            "Found 2 textures ready for polishing", "Total textures polished: 1");
    }
}
