/*
 * Probes Island3DInterpreter directly through getThreshold. It counts solid columns, those with a
 * threshold above 0, on horizontal slices of a 64 by 64 area around the origin. The checks are
 * that nothing is solid outside heightMin to heightMax, that a small core near the centre is
 * always fully solid, and that islands grow sparser towards both ends of the range.
 */
package de.fenmenex.floatingislands;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Island3DInterpreterTest {

    /** How many of 64 x 64 columns are solid at y. */
    private static int solidAt(Island3DInterpreter interpreter, int y) {
        int solid = 0;
        for (int x = -32; x < 32; x++)
            for (int z = -32; z < 32; z++)
                if (interpreter.getThreshold(3, x, z, y, interpreter.getContext(3, x, z)) > 0) solid++;
        return solid;
    }

    @Test
    void nothingOutsideTheRangeAndASolidCoreAtTheCenter() {
        // Even at the highest density of 0.9, Y 119 and Y 201, just outside 120-200, stay empty.
        Island3DInterpreter dense = new Island3DInterpreter(120, 200, 0.015, 0.9, 7);
        assertEquals(0, solidAt(dense, 119));
        assertEquals(0, solidAt(dense, 201));

        Island3DInterpreter sparse = new Island3DInterpreter(120, 200, 0.015, 0.05, 7);
        for (int y = 159; y <= 161; y++)
            for (int x = -2; x <= 2; x++)
                for (int z = -2; z <= 2; z++)
                    assertEquals(1.0F, sparse.getThreshold(3, x, z, y, -1.0));
        assertEquals(0.0F, sparse.getThreshold(3, 3, 0, 160, -1.0));
        assertEquals(0.0F, sparse.getThreshold(3, 0, 0, 158, -1.0));
    }

    @Test
    void islandsThinOutTowardsBothEnds() {
        Island3DInterpreter interpreter = new Island3DInterpreter(120, 200, 0.015, 0.5, 7);
        int middle = solidAt(interpreter, 160);
        // At density 0.5 the counts must rise strictly inwards from each end: 120 then 136 then
        // 145 at the bottom, and 200 then 195 then 193 at the top, all below the count at 160.
        int[] bottom = {solidAt(interpreter, 120), solidAt(interpreter, 136), solidAt(interpreter, 145)};
        int[] top = {solidAt(interpreter, 200), solidAt(interpreter, 195), solidAt(interpreter, 193)};
        for (int[] end : new int[][] {bottom, top}) {
            assertEquals(0, end[0]);
            assertTrue(end[0] < end[1] && end[1] < end[2] && end[2] < middle, end[1] + " " + end[2] + " " + middle);
        }
    }
}
