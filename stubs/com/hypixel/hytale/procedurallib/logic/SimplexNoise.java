package com.hypixel.hytale.procedurallib.logic;

/**
 * Stand-in for the Hytale server: 3D simplex noise, about -1..1, the gradients picked by a hash of
 * the seeds and the lattice point.
 */
public final class SimplexNoise {
    public static final SimplexNoise INSTANCE = new SimplexNoise();

    private static final double F3 = 1.0 / 3.0, G3 = 1.0 / 6.0;

    private SimplexNoise() {}

    public double get(int seed, int offsetSeed, double x, double y, double z) {
        int h = seed * 0x9E3779B1 + offsetSeed;
        double s = (x + y + z) * F3;
        int i = (int) Math.floor(x + s), j = (int) Math.floor(y + s), k = (int) Math.floor(z + s);
        double t = (i + j + k) * G3;
        double x0 = x - i + t, y0 = y - j + t, z0 = z - k + t;
        // the second and third corners of the simplex that holds the point
        int i1 = 0, j1 = 0, k1 = 0, i2 = 1, j2 = 1, k2 = 1;
        if (x0 >= y0 && x0 >= z0) { i1 = 1; if (y0 >= z0) k2 = 0; else j2 = 0; }
        else if (y0 >= z0) { j1 = 1; if (x0 >= z0) k2 = 0; else i2 = 0; }
        else { k1 = 1; if (x0 >= y0) j2 = 0; else i2 = 0; }
        return 32.0 * (corner(h, i, j, k, x0, y0, z0)
                + corner(h, i + i1, j + j1, k + k1, x0 - i1 + G3, y0 - j1 + G3, z0 - k1 + G3)
                + corner(h, i + i2, j + j2, k + k2, x0 - i2 + 2 * G3, y0 - j2 + 2 * G3, z0 - k2 + 2 * G3)
                + corner(h, i + 1, j + 1, k + 1, x0 - 1 + 3 * G3, y0 - 1 + 3 * G3, z0 - 1 + 3 * G3));
    }

    private static double corner(int h, int i, int j, int k, double x, double y, double z) {
        double t = 0.6 - x * x - y * y - z * z;
        if (t <= 0) return 0;
        int n = h ^ i * 0x27D4EB2D ^ j * 0x165667B1 ^ k * 0x1B873593;
        n = (n ^ (n >>> 15)) * 0x2C1B3C6D;
        n = (n ^ (n >>> 12)) * 0x297A2D39;
        int g = (n ^ (n >>> 15)) & 15;
        // one of the twelve cube-edge gradients (four of them twice)
        double u = g < 8 ? x : y, v = g < 4 ? y : g == 12 || g == 14 ? x : z;
        t *= t;
        return t * t * (((g & 1) == 0 ? u : -u) + ((g & 2) == 0 ? v : -v));
    }
}
