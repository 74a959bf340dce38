/*
 * Checks the spline shapes built by BSpline: a circle's length, surface, mask and one evolution
 * step, then an ellipse's sample points and the self-crossing figure, which cutBSpline splits into
 * two correctly oriented loops.
 */
package velsatro;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BSplineTest {

    @Test
    void circleLengthMaskAndEvolve() {
        BSpline c = new BSpline(BSpline.CIRCLE, 200, 200);
        // A radius-90 circle should measure about 2π·90 ≈ 565.5, within one pixel.
        assertEquals(2 * Math.PI * 90, c.length(1e-6), 1);
        int[][] drop = new int[200][200];
        c.createMask(drop, 200, 200, 200, 200, 1);
        // The mask is applied twice, so the centre ends at 2 while the far corner stays 0.
        c.createMask(drop, 200, 200, 200, 200, 1);
        assertEquals(Math.PI * 90 * 90, c.getSurface(), 700);
        assertEquals(2, drop[100][100]);
        assertEquals(0, drop[2][2]);
        // Cloned before evolve so the copy keeps the first point at x = 190.
        BSpline copy = (BSpline) c.clone();
        // each point moves inwards by 100 * curvature - bd, about 1.1 - 0.1
        c.evolve(0.1);
        assertEquals(189, c.get(0).getXP(), 0.05);
        assertEquals(190, copy.get(0).getXP(), 1e-9);
        // The text form starts with the point count, 40, then the first point's coordinates.
        assertTrue(copy.createString().startsWith("40\n190.0 100.0\n"));
    }

    @Test
    void ellipseAndFigureEight() {
        BSpline e = new BSpline(BSpline.ELLIPSE, 200, 100);
        assertEquals(190, e.get(0).getXP(), 1e-9);
        assertEquals(95, e.get(10).getYP(), 1e-9);
        assertFalse(e.isIntersect(200, 100));
        BSpline t = new BSpline(BSpline.TORDU, 300, 300);
        assertTrue(t.isIntersect(300, 300));
        BSpline piece = t.cutBSpline(300, 300);
        // The two loops share the original 40 points.
        assertEquals(40, t.size() + piece.size());
        // the left loop was run the other way, the cut piece is reversed again
        assertTrue(t.isOrientationOK());
        assertTrue(piece.isOrientationOK());
    }
}
