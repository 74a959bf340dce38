/*
 * Drives LSPanel, built from a BSPanel circle with three lambda weights, through its level-set
 * operations. The tests cover image loading, one mean step, mouse clicks under each criterion and
 * a long evolve loop. They also cover the middle-button mask with the distance-map view, clearing
 * and regularisation, captured images, and the saved-parameter format. The last test covers the
 * thin and skelett band operations. Each test reads results back through getLevelSet.
 */
package velsatro;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LSPanelTest {

    @TempDir
    File dir;

    /**
     * Builds the panel from a fresh circle, with the lambdas in the given order.
     */
    static LSPanel fromCircle(double l1, double l2, double l3) {
        return new LSPanel(new BSPanel(l1, l2, l3));
    }

    static BufferedImage paint(LSPanel p) {
        // A 200×200 image matches the panel grid, so panel pixels can be read back directly.
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        p.paintComponent(img.getGraphics());
        return img;
    }

    @Test
    void readsTheNamedBundledImage() {
        // Without a name, the bundled image is read; an unknown name gives a null image instead of
        // failing.
        assertEquals(200, new LSPanel(1, 1, 1).getBufferedImage().getWidth());
        assertNull(new LSPanel("none.jpg", 1, 1, 1).getBufferedImage());
    }

    @Test
    void meanStepPullsADiscPixelInAndPushesTheBackgroundOut() {
        LSPanel p = fromCircle(1, 1, 0);
        double disc = p.getLevelSet()[70][100];
        // Both points start inside the initial circle.
        assertTrue(disc < 0 && p.getLevelSet()[100][40] < 0);
        p.evolveMean();
        // One mean step makes the disc pixel more negative and turns the background pixel
        // positive.
        assertTrue(p.getLevelSet()[70][100] < disc);
        assertTrue(p.getLevelSet()[100][40] > 0);
    }

    @Test
    void clicksWithEveryCriterionMoveTheLevelSet() {
        // Runs every criterion from MEAN to GRADIENT4 inclusive.
        for (int crit = SegPanel.MEAN; crit <= SegPanel.GRADIENT4; crit++) {
            LSPanel p = fromCircle(30, 1, 1);
            p.setCriterion(crit);
            double[][] before = new double[200][];
            // Rows are copied one by one, so the later comparison sees the old values even if
            // getLevelSet returns the live grid.
            for (int i = 0; i < 200; i++) before[i] = p.getLevelSet()[i].clone();
            p.mousePressed(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            boolean moved = false;
            // Only rows and columns 2 to 196 are compared, leaving out a two-pixel border.
            for (int i = 2; i < 197; i++)
                for (int j = 2; j < 197; j++)
                    moved |= p.getLevelSet()[i][j] != before[i][j];
            assertTrue(moved, "criterion " + crit);
        }
    }

    @Test
    void meanLoopSegmentsBothDiscs() {
        // Near-zero lambda1 and lambda2 with lambda3 = 1, over 100 pairs of evolve(true) and
        // evolve(false) calls.
        LSPanel p = fromCircle(0.0001, 0.0001, 1);
        for (int i = 0; i < 100; i++) {
            p.evolve(true);
            p.evolve(false);
        }
        double[][] ls = p.getLevelSet();
        // Negative inside both discs and positive in the gap between them and far to the left.
        assertTrue(ls[65][100] < 0 && ls[140][100] < 0);
        assertTrue(ls[105][100] > 0 && ls[100][20] > 0);
    }

    @Test
    void middleButtonMaskDistanceMapAndClear() {
        LSPanel p = fromCircle(1, 1, 1);
        p.mousePressed(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON2));
        assertEquals(Color.RED.getRGB(), paint(p).getRGB(100, 50));
        p.distMapShow();
        // With the distance map shown, that pixel has no red left.
        assertEquals(0, paint(p).getRGB(100, 50) & 0xff0000);
        // The second call toggles the map off again.
        p.distMapShow();
        p.evolveMean();
        p.clearVelsaTro();
        // initial circle of radius 80
        assertEquals(-80, p.getLevelSet()[100][100], 1e-9);
        p.regulDistances(0);
        assertEquals(-79.5, p.getLevelSet()[100][100], 6);
        // Point (100, 10) lies 90 from the centre, so it is 90 − 80 = 10 outside the circle.
        assertEquals(10, p.getLevelSet()[100][10], 1);
    }

    @Test
    void captureWritesEachRegularisation() {
        LSPanel p = fromCircle(1, 1, 1);
        p.setCapture(true);
        p.regulDistances(0);
        // Capture writes into the working directory, not the temp dir, so the files are deleted in
        // finally.
        File r = new File("regul00.png"), l = new File("levelset00.png");
        try {
            assertTrue(r.exists() && l.exists());
        } finally {
            r.delete();
            l.delete();
        }
    }

    @Test
    void parametersRoundTripAndBadOnesGiveNull() throws Exception {
        LSPanel p = fromCircle(0.5, 0.25, 3);
        p.setCriterion(SegPanel.VARIANCE2);
        File f = new File(dir, "param.txt");
        p.saveParameters(f);
        BSparam b = p.loadParameters(new BufferedReader(new FileReader(f)));
        // VARIANCE2 reads back as 2.
        assertEquals(2, b.getCriterion());
        assertEquals(0.5, b.getLambda1());
        assertEquals(0.25, b.getLambda2());
        assertEquals(3, b.getLambda3());
        // Empty text, a criterion alone, a non-number, and only two lambdas each give null.
        for (String bad : new String[] {"", "1\n", "1\n0.5 x 3\n", "1\n0.5 3\n"})
            assertNull(p.loadParameters(new BufferedReader(new StringReader(bad))));
    }

    @Test
    void skelettThinsABandToOnePixel() {
        LSPanel p = fromCircle(1, 1, 1);
        double[][] m = new double[200][200];
        // A band covering rows 20–59 and columns 30–34, five pixels wide.
        for (int i = 20; i < 60; i++)
            for (int j = 30; j < 35; j++)
                m[i][j] = -1;
        double[][] once = p.thin(m);
        // thin returns a new grid, so m is unchanged.
        assertEquals(-1, m[40][30]);
        p.skelett(m);
        int band = 0;
        for (int j = 25; j < 40; j++)
            if (m[40][j] == -1) band++;
        // After skelett works in place, row 40 keeps one band pixel.
        assertEquals(1, band);
        // one pass of thin peels the band without touching its input
        assertEquals(-1, once[40][32]);
        // One pass keeps the middle column 32 but removes the edge column 30.
        assertNotEquals(-1, once[40][30]);
    }
}
