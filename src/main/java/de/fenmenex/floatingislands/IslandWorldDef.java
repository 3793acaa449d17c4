package de.fenmenex.floatingislands;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Per-world definition (see {@link FenmenexFloatingIslands} and {@link GeneratorPatcher}). */
final class IslandWorldDef {
    /** Noise scale: smaller = bigger, fewer islands.  Range: 0.005-0.05. Default: 0.015 */
    final double islandSize;
    /** Fraction of Y-range that becomes solid island material.
     *  0.1 = sparse islands, 0.3 = Minecraft-like terrain, 0.5 = dense, 0.8 = almost solid.
     *  Range: 0.05-0.90. Default: 0.3 */
    final double density;
    final int heightMin;   // Lowest Y for islands.  Range: 10-300
    final int heightMax;   // Highest Y for islands. Range: 50-319
    /** Surface layer thickness in blocks. Range: 1-10 */
    final int surfaceDepth;
    final String surfaceBlock;  // Top block name
    final String subBlock;      // Below surface block name
    final String coreBlock;     // Deep interior block name
    /** When true the native terrain layers are used instead of the configured blocks. */
    final boolean useNativeLayers;

    /**
     * All fields are final, so one instance can be shared by PRESETS and by several worlds.
     */
    IslandWorldDef(double islandSize, double density, int heightMin, int heightMax, int surfaceDepth,
                   String surfaceBlock, String subBlock, String coreBlock, boolean useNativeLayers) {
        this.islandSize = islandSize;
        this.density = density;
        this.heightMin = heightMin;
        this.heightMax = heightMax;
        this.surfaceDepth = surfaceDepth;
        this.surfaceBlock = surfaceBlock;
        this.subBlock = subBlock;
        this.coreBlock = coreBlock;
        this.useNativeLayers = useNativeLayers;
    }

    // --- Biome presets (surface/sub/core blocks + recommended density) ---
    static final Map<String, IslandWorldDef> PRESETS = new LinkedHashMap<>();
    static {
        // biome "native" keeps the native terrain layers
        PRESETS.put("native", new IslandWorldDef(0.015, 0.30, 120, 200, 0, null, null, null, true));
        PRESETS.put("grasslands", new IslandWorldDef(0.015, 0.30, 120, 200, 3, "Soil_Grass", "Soil_Dirt", "Rock_Stone", false));
        PRESETS.put("desert",     new IslandWorldDef(0.018, 0.28, 120, 190, 4, "Soil_Sand_White", "Rock_Sandstone", "Rock_Stone", false));
        PRESETS.put("snow",       new IslandWorldDef(0.012, 0.32, 130, 210, 3, "Soil_Snow", "Rock_Ice", "Rock_Stone", false));
        PRESETS.put("volcanic",   new IslandWorldDef(0.020, 0.25, 110, 180, 2, "Rock_Basalt", "Rock_Volcanic", "Rock_Slate", false));
        PRESETS.put("crystal",    new IslandWorldDef(0.010, 0.35, 130, 220, 2, "Rock_Quartzite", "Rock_Marble", "Rock_Calcite", false));
    }

    static IslandWorldDef fromJson(JsonObject obj) {
        // NaN sentinel: fall back to the "noiseScale" key only when "islandSize" is
        // missing or unparseable.
        double islandSize = getDouble(obj, "islandSize", Double.NaN);
        if (Double.isNaN(islandSize)) islandSize = getDouble(obj, "noiseScale", 0.015);
        // Clamped after the fallback, so a value from either key stays within 0.005-0.05.
        islandSize = Math.max(0.005, Math.min(0.05, islandSize));
        double density = Math.max(0.05, Math.min(0.9, getDouble(obj, "density", 0.3)));

        int heightMin = Math.max(10, Math.min(300, getInt(obj, "heightMin", 120)));
        int heightMax = Math.max(50, Math.min(319, getInt(obj, "heightMax", 200)));
        // Applied after clamping: heightMin 150 with heightMax 100 becomes heightMax 230.
        if (heightMax <= heightMin) heightMax = heightMin + 80;

        boolean useNativeLayers = getBool(obj, "native", false);
        // surfaceDepth is at least 1 here, while the native preset uses 0.
        int surfaceDepth = Math.max(1, Math.min(10, getInt(obj, "surfaceDepth", 3)));
        String surfaceBlock = getString(obj, "surfaceBlock", "Soil_Grass");
        String subBlock = getString(obj, "subBlock", "Soil_Dirt");
        String coreBlock = getString(obj, "coreBlock", "Rock_Stone");

        return new IslandWorldDef(islandSize, density, heightMin, heightMax, surfaceDepth,
                surfaceBlock, subBlock, coreBlock, useNativeLayers);
    }

    void appendJson(StringBuilder sb) {
        // Keys match the ones fromJson reads, so values survive a save and load within their
        // clamped ranges.
        sb.append("\n      \"islandSize\": ").append(islandSize).append(",")
                .append("\n      \"density\": ").append(density).append(",")
                .append("\n      \"heightMin\": ").append(heightMin).append(",")
                .append("\n      \"heightMax\": ").append(heightMax);
        // Native worlds save only the four shared fields. Reading them back gives surfaceDepth 3
        // and the default block names, not the preset's 0 and nulls.
        if (useNativeLayers) {
            sb.append(",\n      \"native\": true");
        } else {
            sb.append(",\n      \"surfaceDepth\": ").append(surfaceDepth)
                    .append(",\n      \"surfaceBlock\": \"").append(surfaceBlock).append("\"")
                    .append(",\n      \"subBlock\": \"").append(subBlock).append("\"")
                    .append(",\n      \"coreBlock\": \"").append(coreBlock).append("\"");
        }
    }

    private static double getDouble(JsonObject o, String k, double def) {
        // Missing keys, objects, arrays, JSON null and values that fail to convert all yield the
        // default.
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : def; } catch (Exception e) { return def; }
    }
    private static int getInt(JsonObject o, String k, int def) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : def; } catch (Exception e) { return def; }
    }
    private static boolean getBool(JsonObject o, String k, boolean def) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : def; } catch (Exception e) { return def; }
    }
    private static String getString(JsonObject o, String k, String def) {
        try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def; } catch (Exception e) { return def; }
    }
}
