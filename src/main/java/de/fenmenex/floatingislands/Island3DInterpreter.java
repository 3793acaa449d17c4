package de.fenmenex.floatingislands;

import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.logic.SimplexNoise;

/**
 * 3D threshold interpreter for floating islands.
 *
 * Base noise = 3D simplex density; a block is solid where it exceeds a cutoff derived from the
 * density.  The cutoff rises towards 1 near the bottom (lowest 30%) and the top (highest 10%) of
 * the island range, so islands thin out at both ends.  A small solid core at the world center
 * guarantees a landing spot.
 */
final class Island3DInterpreter implements IHeightThresholdInterpreter {
    private final int heightMin, heightMax;
    private final double islandSize, cutoff;
    private final int worldOffsetSeed;

    Island3DInterpreter(int heightMin, int heightMax, double islandSize, double density, int worldOffsetSeed) {
        this.heightMin = heightMin;
        this.heightMax = heightMax;
        this.islandSize = islandSize;
        // Density 0.3 gives a cutoff of 0.4 and density 0.5 gives 0.0. fromJson's 0.05-0.9 range
        // maps to a cutoff of 0.9 down to -0.8.
        this.cutoff = 1.0 - 2.0 * Math.max(0.0, Math.min(1.0, density));
        this.worldOffsetSeed = worldOffsetSeed;
    }

    @Override public int getLowestNonOne() { return 0; }
    @Override public int getHighestNonZero() { return this.heightMax; }
    /**
     * 320 matches the 0-319 range that FenmenexFloatingIslands clamps and clears.
     */
    @Override public int getLength() { return 320; }

    /** Maximum of the noise sampled at heightMin, the middle of the range and heightMax. */
    @Override public double getContext(int seed, double x, double y) {
        // Here y is the second horizontal coordinate and goes in the noise's last slot. Height
        // goes in the middle slot, the same order as getThreshold uses.
        double sx = x * this.islandSize, sz = y * this.islandSize;
        double n0 = SimplexNoise.INSTANCE.get(seed, this.worldOffsetSeed, sx, this.heightMin * this.islandSize, sz);
        double hm = (this.heightMin + this.heightMax) * 0.5;
        double nm = SimplexNoise.INSTANCE.get(seed, this.worldOffsetSeed, sx, hm * this.islandSize, sz);
        double n1 = SimplexNoise.INSTANCE.get(seed, this.worldOffsetSeed, sx, this.heightMax * this.islandSize, sz);
        return Math.max(n0, Math.max(nm, n1));
    }

    @Override public float getThreshold(int seed, double x, double y, int z) {
        return this.getThreshold(seed, x, y, z, 0.0);
    }

    @Override public float getThreshold(int seed, double wx, double wy, int y, double depth) {
        if (y < this.heightMin || y > this.heightMax) return 0.0F;
        int centerY = (this.heightMin + this.heightMax) / 2;
        // Checked before the depth and noise tests, so the 5 x 5 x 3 landing core exists at any
        // density.
        if (Math.abs(wx) <= 2.0 && Math.abs(wy) <= 2.0 && y >= centerY - 1 && y <= centerY + 1) return 1.0F;
        if (depth < this.cutoff - 0.5) return 0.0F;

        // raw 3D simplex at the block coord
        double n = SimplexNoise.INSTANCE.get(seed, this.worldOffsetSeed, wx * this.islandSize, y * this.islandSize,
                wy * this.islandSize);
        double range = this.heightMax - this.heightMin;
        double th = this.cutoff;
        // range is a double, so t is fractional. fromJson ensures heightMax > heightMin, so range
        // is positive.
        double t = (y - this.heightMin) / range;
        // Quadratic taper: th is 1 at t = 0 and falls back to cutoff at t = 0.3. With cutoff 0.4
        // and t = 0.15, u = 0.5, f = 0.75 and th = 0.85. The top 10% mirrors this and reaches 1 at
        // t = 1.
        if (t < 0.3) { double u = t / 0.3, f = 1.0 - u * u; th += f * (1.0 - th); }
        else if (t > 0.9) { double u = (1.0 - t) / 0.1, f = 1.0 - u * u; th += f * (1.0 - th); }
        return n > th ? 1.0F : 0.0F;
    }
}
