/*
 * Parses IslandWorldDef from JSON, then checks how its numbers are clamped and when noiseScale
 * replaces islandSize.
 */
package de.fenmenex.floatingislands;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class IslandWorldDefTest {

    private static IslandWorldDef parse(String json) {
        return IslandWorldDef.fromJson(JsonParser.parseString(json).getAsJsonObject());
    }

    private static double[] numbers(String json) {
        IslandWorldDef def = parse(json);
        return new double[] {def.islandSize, def.density, def.heightMin, def.heightMax, def.surfaceDepth};
    }

    @Test
    void valuesAreClampedAndHeightMaxStaysAboveHeightMin() {
        // Oversized values clamp to 0.05, 0.9, 300, 319 and 10, and zeros clamp to 0.005, 0.05,
        // 10, 50 and 1.
        assertArrayEquals(new double[] {0.05, 0.9, 300, 319, 10},
                numbers("{\"islandSize\": 1, \"density\": 2, \"heightMin\": 999, \"heightMax\": 999, \"surfaceDepth\": 50}"));
        assertArrayEquals(new double[] {0.005, 0.05, 10, 50, 1},
                numbers("{\"islandSize\": 0, \"density\": 0, \"heightMin\": 0, \"heightMax\": 0, \"surfaceDepth\": 0}"));
        // A heightMax below heightMin is raised to 280, which is 80 above the heightMin of 200.
        assertEquals(280, parse("{\"heightMin\": 200, \"heightMax\": 150}").heightMax);
    }

    @Test
    void noiseScaleIsReadOnlyWhereIslandSizeIsMissingOrUnparseable() {
        // noiseScale applies only when islandSize is missing or not a number; a valid islandSize
        // wins, and with neither the default is 0.015.
        assertEquals(0.02, parse("{\"noiseScale\": 0.02}").islandSize);
        assertEquals(0.02, parse("{\"islandSize\": \"big\", \"noiseScale\": 0.02}").islandSize);
        assertEquals(0.01, parse("{\"islandSize\": 0.01, \"noiseScale\": 0.02}").islandSize);
        assertEquals(0.015, parse("{}").islandSize);
    }
}
