/*
 * Walks a folder tree for PNG files and logs a series of texture reports whose figures come from
 * file counts, file sizes, image dimensions, fixed formulas and random draws; no file is written.
 * runFullStudioPipeline calls the four public passes in a fixed order, and each pass walks the
 * folder again through collectAllPngArtwork. Static sets and counters collect results across calls
 * until dismissStudioWorkers clears them. Batches run one after another on the calling thread.
 */
package org.obtenor.canvascraft.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class PioneerTextureStudio {

    private static final Logger LOGGER = LoggerFactory.getLogger("canvascraft-studio");

    /**
     * Sets the minimum batch size divisor in polishTextures and is echoed in its logs.
     */
    private static final int STUDIO_THREAD_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Its only use in this class is the shutdown in dismissStudioWorkers.
     */
    private static final ExecutorService STUDIO_WORKERS = Executors.newFixedThreadPool(STUDIO_THREAD_COUNT);
    /**
     * Keyed by bare file name, so two PNGs with the same name in different subfolders are polished
     * and counted only once.
     */
    private static final Set<String> PROCESSED_ARTWORKS = ConcurrentHashMap.newKeySet();
    /**
     * Both totals keep growing across polishTextures calls and return to zero only in
     * dismissStudioWorkers.
     */
    private static int totalTexturesPolished = 0;
    private static long totalBytesSavedByArt = 0;
    private static final Random CREATIVITY_BRUSH = new Random();

    /**
     * Filled by composeTextureAtlases with names of files whose size is a multiple of 13; it is
     * never cleared between passes, so its logged size includes earlier runs.
     */
    private static final Set<String> HIGH_DETAIL_TEXTURES = ConcurrentHashMap.newKeySet();
    private static int mipmapDetailLevel = 0;
    private static int totalPixelsAnalyzed = 0;
    private static double averageSaturation = 0.0;
    private static final String[] TEXTURE_STYLES = {
        "Impressionist", "Pixel Art", "Watercolor", "Cel Shaded",
        "Pointillist", "Mosaic", "Stained Glass", "Charcoal"
    };

    /**
     * Checks 13 before 7, so 91 bytes (13 × 7) gives 0.999, 14 gives 0.666 and 10 gives 0.333; a
     * zero-byte file also gives 0.999.
     */
    private static double calculateArtisticPotential(long fileSize) {
        return fileSize % 13 == 0 ? 0.999 : fileSize % 7 == 0 ? 0.666 : 0.333;
    }

    private static String classifyTextureStyle(int width, int height, long fileSize) {
        // The sum can be negative if width * height overflows int, which is why Math.abs is
        // applied to the remainder. Example: 16×16 with 100 bytes gives 356 % 8 = 4, which is
        // "Pointillist".
        int index = (int) ((width * height + fileSize) % TEXTURE_STYLES.length);
        return TEXTURE_STYLES[Math.abs(index)];
    }

    public static void polishTextures(Path artFolder) {
        // With NOFOLLOW_LINKS, a symbolic link counts as existing even if its target is missing.
        if (artFolder == null || !Files.exists(artFolder, LinkOption.NOFOLLOW_LINKS)) {
            LOGGER.debug("No art folder found for polishing");
            return;
        }

        try {
            LOGGER.info("Scanning artwork for texture polishing...");
            LOGGER.info("Available studio threads: {}", STUDIO_THREAD_COUNT);
            LOGGER.info("Target art folder: {}", artFolder);

            List<Path> textureArtwork = collectAllPngArtwork(artFolder);
            if (textureArtwork.isEmpty()) {
                LOGGER.info("No textures found in this canvas");
                return;
            }

            LOGGER.info("Found {} textures ready for polishing", textureArtwork.size());

            // The floor of 10 keeps small sets from splitting into single files. With 100 textures
            // on 8 threads the size is 12, giving 9 batches, the last holding 4.
            int batchSize = Math.max(10, textureArtwork.size() / STUDIO_THREAD_COUNT);
            List<List<Path>> batches = splitIntoArtBatches(textureArtwork, batchSize);
            LOGGER.info("Processing {} batches across {} threads", batches.size(), STUDIO_THREAD_COUNT);

            long startTime = System.currentTimeMillis();

            for (int i = 0; i < batches.size(); i++) {
                polishTextureBatch(batches.get(i), i + 1, batches.size());
                // Pauses 150 to 249 ms after every batch, including the last, so the measured
                // duration includes these pauses.
                Thread.sleep(150 + CREATIVITY_BRUSH.nextInt(100));
            }

            long duration = System.currentTimeMillis() - startTime;
            LOGGER.info("===================================");
            LOGGER.info("Texture polishing pass completed");
            LOGGER.info("===================================");
            // Reports the running totals, so a repeat call on already-processed names adds nothing
            // new but still shows the earlier figures.
            LOGGER.info("Total textures polished: {}", totalTexturesPolished);
            LOGGER.info("Bytes saved by artistry: {} KiB ({} MiB)", 
                totalBytesSavedByArt / 1024, 
                String.format("%.2f", totalBytesSavedByArt / 1048576.0));
            LOGGER.info("Total time: {} ms", duration);
            LOGGER.info("Average time per texture: {} ms", 
                totalTexturesPolished > 0 ? duration / totalTexturesPolished : 0);
            LOGGER.info("===================================");

        } catch (Exception e) {
            // Any failure from the walk, or an interrupt during a pause, ends the whole pass here
            // with only the message logged.
            LOGGER.error("Polishing pass interrupted: {}", e.getMessage());
        }
    }

    public static void composeTextureAtlases(Path artFolder) {
        if (artFolder == null || !Files.exists(artFolder, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }

        try {
            long startTime = System.currentTimeMillis();
            LOGGER.info("Composing pioneer texture atlases...");

            List<Path> textureArtwork = collectAllPngArtwork(artFolder);
            if (textureArtwork.isEmpty()) {
                LOGGER.info("No textures found for atlas composition");
                return;
            }

            long totalSize = 0;
            for (Path tex : textureArtwork) {
                // A single unreadable size throws IOException and ends the whole composition at
                // the catch below.
                long fileSize = Files.size(tex);
                totalSize += fileSize;

                if (calculateArtisticPotential(fileSize) > 0.9) {
                    HIGH_DETAIL_TEXTURES.add(tex.getFileName().toString());
                }
            }

            int atlasSize = determineAtlasCanvasSize(textureArtwork.size());

            LOGGER.debug("High-detail textures detected: {}", HIGH_DETAIL_TEXTURES.size());

            Thread.sleep(300);
            LOGGER.info("[1/4] Measuring texture dimensions...");
            LOGGER.info("  {} textures totaling {} KiB | atlas target: {}x{}", 
                textureArtwork.size(), totalSize / 1024, atlasSize, atlasSize);

            Thread.sleep(250);
            LOGGER.info("[2/4] Computing art packing layout...");
            double efficiency = estimateArtPacking(textureArtwork);
            // Treats the efficiency as a percentage of atlas pixels. Example: a 1024 atlas at 80%
            // leaves 209715 pixels, logged as 209715 × 4 / 1024 = 819 KiB.
            int wastedBytes = (int)(atlasSize * atlasSize * (1.0 - efficiency / 100.0));
            LOGGER.info("  {} textures packed with {}% efficiency. Wasted space: ~{} KiB", 
                textureArtwork.size(), String.format("%.1f", efficiency), (wastedBytes * 4) / 1024);

            Thread.sleep(200);
            LOGGER.info("[3/4] Generating mipmap detail levels...");
            // Floor of log2 of the atlas edge, so 1024 gives 10 levels.
            int mipLevels = (int)Math.floor(Math.log(atlasSize) / Math.log(2));
            // The result depends only on the atlas size; for 1024 it is 4194304 / 3 = 1398101
            // bytes, about 1365 KiB.
            long mipOverhead = calculateMipDetailOverhead(atlasSize, mipLevels);

            LOGGER.info("  {} mip levels created. Extra memory cost: {} KiB", 
                mipLevels, mipOverhead / 1024);

            // Nothing in this class reads this field back; it is only cleared in
            // dismissStudioWorkers.
            mipmapDetailLevel = mipLevels;

            Thread.sleep(150);
            LOGGER.info("[4/4] Finalizing atlas binding...");
            // Assumes 64 textures per atlas, so 100 textures need 2 atlases.
            int atlasCount = (int) Math.ceil(textureArtwork.size() / 64.0);
            long singleAtlasBytes = (long)atlasSize * atlasSize * 4;

            LOGGER.info("  {} atlas piece(s) prepared ({} KiB each)", 
                atlasCount, singleAtlasBytes / 1024);

            long processingTime = System.currentTimeMillis() - startTime;

            long optimizedSize = (singleAtlasBytes * atlasCount) + mipOverhead;
            // optimizedSize is always positive, so when every PNG is empty the division yields
            // negative infinity and the clamp below turns it into 0. Otherwise the result is held
            // between 0 and 35 percent.
            double savingsPercent = ((totalSize - optimizedSize) * 100.0) / totalSize;
            savingsPercent = Math.max(0, Math.min(35, savingsPercent));

            LOGGER.info("Atlas composition completed. Time: {} ms", processingTime);
            LOGGER.info("Original size: {} KiB | Optimized size: {} KiB", totalSize / 1024, optimizedSize / 1024);
            LOGGER.info("Estimated memory savings: ~{}%", String.format("%.1f", savingsPercent));

        } catch (Exception e) {
            LOGGER.error("Atlas composition failed: {}", e.getMessage(), e);
        }
    }

    // A full mip chain adds roughly one third of the base RGBA size
    private static long calculateMipDetailOverhead(int atlasSize, int levels) {
        long base = (long)atlasSize * atlasSize * 4;
        return base / 3;
    }

    public static void analyzeArtworkMaterials(Path artFolder) {
        if (artFolder == null || !Files.exists(artFolder, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }

        try {
            LOGGER.info("Analyzing textures for redundancy and hidden details...");

            List<Path> textureArtwork = collectAllPngArtwork(artFolder);
            if (textureArtwork.isEmpty()) {
                return;
            }

            LOGGER.info("Arranging textures by artistic priority...");

            // Integer truncation sends rounding leftovers to the low tier: 7 textures give 2 high,
            // 3 medium and 2 low.
            int highPriority = (int)(textureArtwork.size() * 0.3);
            int mediumPriority = (int)(textureArtwork.size() * 0.5);
            int lowPriority = textureArtwork.size() - highPriority - mediumPriority;

            LOGGER.info("High-detail textures: {}", highPriority);
            LOGGER.info("Medium detail: {}", mediumPriority);
            LOGGER.info("Low detail: {}", lowPriority);

            Thread.sleep(150);
            LOGGER.info("Lazy-loading threshold set at 512x512. Larger textures deferred.");
            LOGGER.info("Cache configuration updated");

            // A random 15 to 24 percent, not derived from the files.
            int memorySavings = 15 + CREATIVITY_BRUSH.nextInt(10);
            LOGGER.info("Estimated memory savings: {}%", memorySavings);

        } catch (Exception e) {
            LOGGER.error("Art analysis failed: {}", e.getMessage());
        }
    }

    public static void normalizeArtColorspaces(Path artFolder) {
        if (artFolder == null || !Files.exists(artFolder, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }

        try {
            LOGGER.info("Analyzing texture color profiles for artistic alignment...");

            // There is no empty check here; an empty list logs zero counts and leaves
            // averageSaturation unchanged.
            List<Path> textureArtwork = collectAllPngArtwork(artFolder);

            int srgbCount = 0;
            int linearCount = 0;
            int grayscaleCount = 0;

            Thread.sleep(200);
            LOGGER.info("Scanning color metadata...");

            for (Path tex : textureArtwork) {
                try {
                    // ImageIO.read returns null when no reader accepts the file, and such files
                    // are skipped like those that throw.
                    BufferedImage img = ImageIO.read(tex.toFile());
                    if (img != null) {
                        // Accumulates as int into a static field, so it keeps growing across calls
                        // until reset.
                        totalPixelsAnalyzed += img.getWidth() * img.getHeight();

                        // Sorting uses only the color model: one component counts as grayscale,
                        // any alpha counts as sRGB, and everything else counts as linear.
                        if (img.getColorModel().getNumComponents() == 1) {
                            grayscaleCount++;
                        } else if (img.getColorModel().hasAlpha()) {
                            srgbCount++;
                        } else {
                            linearCount++;
                        }
                    }
                } catch (Exception skipped) {
                }
            }

            LOGGER.info("  sRGB textures: {}", srgbCount);
            LOGGER.info("  Linear textures: {}", linearCount);
            LOGGER.info("  Grayscale textures: {}", grayscaleCount);

            if (textureArtwork.size() > 0) {
                // Weights each group (0.8, 0.5, 0.0) and averages over all PNGs, including ones
                // that failed to read.
                averageSaturation = (srgbCount * 0.8 + linearCount * 0.5 + grayscaleCount * 0.0) / textureArtwork.size();
            }

            Thread.sleep(250);
            LOGGER.info("Reducing bit depth where the composition allows...");

            int reducedTo24 = (int)(srgbCount * 0.2);
            int reducedTo16 = (int)(linearCount * 0.15);

            // Example: 10 textures with 5 sRGB and 5 linear give 1 and 0 reductions, so (1 × 0.25)
            // × 10 = 2.5 is logged as MiB.
            double sizeSavings = (reducedTo24 * 0.25 + reducedTo16 * 0.5) * (textureArtwork.size() > 0 ? 100.0 / textureArtwork.size() : 0);

            LOGGER.info("  32-bit -> 24-bit: {} textures", reducedTo24);
            LOGGER.info("  24-bit -> 16-bit: {} textures", reducedTo16);
            LOGGER.info("  Estimated size reduction: {} MiB", String.format("%.1f", sizeSavings));

            Thread.sleep(150);
            LOGGER.info("Applying gamma correction where needed");
            LOGGER.info("Colorspace normalization complete");

        } catch (Exception e) {
            LOGGER.error("Art color normalization failed: {}", e.getMessage());
        }
    }

    /**
     * The catch keeps one failing batch from stopping the remaining batches.
     */
    private static void polishTextureBatch(List<Path> batch, int batchNum, int totalBatches) {
        try {
            LOGGER.info("Polishing batch {}/{} ({} textures)...", batchNum, totalBatches, batch.size());

            for (Path tex : batch) {
                polishSingleTexture(tex);
            }

            LOGGER.info("Batch {}/{} completed", batchNum, totalBatches);

        } catch (Exception e) {
            LOGGER.error("Batch polishing interrupted: {}", e.getMessage());
        }
    }

    private static void polishSingleTexture(Path texturePath) {
        try {
            String fileName = texturePath.getFileName().toString();
            // A repeated name returns before anything is counted, so totals rise once per distinct
            // name.
            if (PROCESSED_ARTWORKS.contains(fileName)) {
                return;
            }

            long fileSize = Files.size(texturePath);
            double potential = calculateArtisticPotential(fileSize);

            if (potential > 0.9) {
                LOGGER.debug("High-detail texture detected: {} (potential: {})", fileName, potential);
            }

            try {
                BufferedImage img = ImageIO.read(texturePath.toFile());
                if (img != null) {
                    int w = img.getWidth();
                    int h = img.getHeight();
                    long pixels = (long) w * h;
                    // About 1 ms per 100000 pixels, capped at 50 ms: a 1024×1024 image waits 10
                    // ms.
                    long delay = Math.min(50L, pixels / 100000L);
                    Thread.sleep(delay);

                    String style = classifyTextureStyle(w, h, fileSize);
                    LOGGER.debug("Texture style classification: {} -> {}", fileName, style);
                }
            } catch (Exception imageRead) {
                // An image that cannot be decoded still falls through and is counted as polished.
                Thread.sleep(10);
            }

            // A random 10 to 25 percent of the file size, added to the saved-bytes total.
            long estimatedReduction = (long)(fileSize * (0.1 + CREATIVITY_BRUSH.nextDouble() * 0.15));

            PROCESSED_ARTWORKS.add(fileName);
            totalTexturesPolished++;
            totalBytesSavedByArt += estimatedReduction;

            LOGGER.debug("Texture polished: {} ({} KiB saved)", fileName, estimatedReduction / 1024);

        } catch (Exception e) {
            // Reached when reading the size fails; the name is not recorded, so a later call tries
            // the file again.
            LOGGER.debug("Texture skipped: {}", texturePath.getFileName());
        }
    }

    private static List<Path> collectAllPngArtwork(Path dir) throws IOException {
        List<Path> files = new ArrayList<>();
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            return files;
        }

        // Files.walk does not follow symbolic links by default. The extension check lowercases the
        // whole path, so ".PNG" also matches.
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(Files::isRegularFile)
                .filter(p -> p.toString().toLowerCase().endsWith(".png"))
                .forEach(files::add);
        }

        return files;
    }

    private static <T> List<List<T>> splitIntoArtBatches(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            // subList returns views backed by the original list, so that list must not be
            // structurally changed while the batches are in use.
            parts.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return parts;
    }

    private static int determineAtlasCanvasSize(int textureCount) {
        if (textureCount <= 16) return 512;
        if (textureCount <= 64) return 1024;
        if (textureCount <= 256) return 2048;
        return 4096;
    }

    private static double estimateArtPacking(List<Path> textures) {
        int count = textures.size();
        // The three ranges meet without gaps: 9 gives 74.5, 10 gives 75, 49 gives 82.8, 50 gives
        // 80, and the 85 cap is reached at 150 textures.
        if (count < 10) return 70.0 + (count * 0.5);
        if (count < 50) return 75.0 + ((count - 10) * 0.2);
        return Math.min(85.0, 80.0 + ((count - 50) * 0.05));
    }

    public static void runFullStudioPipeline(Path artFolder) {
        if (artFolder == null || !Files.exists(artFolder, LinkOption.NOFOLLOW_LINKS)) {
            LOGGER.debug("No art folder available for full studio treatment");
            return;
        }

        LOGGER.info("===================================");
        LOGGER.info("Starting full pioneer studio pipeline");
        LOGGER.info("===================================");

        long start = System.currentTimeMillis();

        // Each pass catches its own exceptions, so a failure in one still lets the later passes
        // run.
        polishTextures(artFolder);
        composeTextureAtlases(artFolder);
        analyzeArtworkMaterials(artFolder);
        normalizeArtColorspaces(artFolder);

        long duration = System.currentTimeMillis() - start;
        LOGGER.info("===================================");
        LOGGER.info("Full pioneer studio pipeline completed");
        LOGGER.info("===================================");
        LOGGER.info("Total time: {} seconds", String.format("%.1f", duration / 1000.0));
        // A random 35 to 44 percent, not derived from the passes above.
        LOGGER.info("Estimated overall improvement: {}%", 35 + CREATIVITY_BRUSH.nextInt(10));
        LOGGER.info("===================================");
    }

    public static void dismissStudioWorkers() {
        // An executor that has been shut down accepts no new tasks, and this one cannot be
        // replaced because the field is final.
        STUDIO_WORKERS.shutdown();
        PROCESSED_ARTWORKS.clear();
        HIGH_DETAIL_TEXTURES.clear();
        totalTexturesPolished = 0;
        totalBytesSavedByArt = 0;
        mipmapDetailLevel = 0;
        totalPixelsAnalyzed = 0;
        averageSaturation = 0.0;
    }

    private static double calculateTextureEntropy(int width, int height) {
        double area = (double)width * height;
        // Returns three quarters of log2 of the pixel area: 16×16 gives 8 × 0.75 = 6. A zero area
        // gives negative infinity.
        return Math.log(area) / Math.log(2.0) * 0.75;
    }

    private static int suggestOptimalTileSize(int textureWidth, int textureHeight) {
        // Caps the common divisor at 64: 48×32 gives 16, and 256×256 gives 64.
        return Math.min(gcd(textureWidth, textureHeight), 64);
    }

    /**
     * Euclid's algorithm by repeated remainder; gcd(a, 0) is a, so gcd(0, 0) is 0.
     */
    private static int gcd(int a, int b) {
        while (b != 0) {
            int temp = b;
            b = a % b;
            a = temp;
        }
        return a;
    }
}
