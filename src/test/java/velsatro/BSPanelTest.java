/*
 * Exercises BSPanel alone on its bundled 200x200 picture, whose two discs lie around x 65 and x
 * 140 at y 100. Helpers fetch a curve, average its points, paint into an off-screen image and
 * simulate a left click. The tests cover evolution under each criterion, step bounds, cutting and
 * orientation, point spacing, save and load, capture traces, the region map, smoothing, image
 * changes and the derived level set.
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
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BSPanelTest {

    @TempDir
    File dir;

    static BSpline curve(BSPanel p, int i) {
        return (BSpline) p.getListBsp().get(i);
    }

    /**
     * Average of the points, not the area centroid; it is enough to tell which disc a curve
     * surrounds.
     */
    static double[] centre(BSpline bs) {
        double x = 0, y = 0;
        for (int i = 0; i < bs.size(); i++) {
            x += bs.get(i).getXP();
            y += bs.get(i).getYP();
        }
        return new double[] {x / bs.size(), y / bs.size()};
    }

    /**
     * Calls paintComponent directly on a 200x200 image, the bundled picture's size, so no window
     * is needed.
     */
    static BufferedImage paint(BSPanel p) {
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        p.paintComponent(img.getGraphics());
        return img;
    }

    static void click(BSPanel p) {
        // Only BUTTON1 is acted on; the press runs one criterion step and the release checks
        // spacing and cuts crossings.
        p.mousePressed(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        p.mouseReleased(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void meanClicksBringTheCircleOntoBothDiscsThenClearStartsAgain() {
        BSPanel p = new BSPanel(0.0001, 0.0001, 1);
        for (int i = 0; i < 400; i++) click(p);
        // the curve was cut in two where it pinched between the discs
        assertEquals(2, p.getListBsp().size());
        double[][] discs = {{65, 100}, {140, 100}};
        for (double[] d : discs) {
            boolean found = false;
            for (int i = 0; i < 2; i++) {
                double[] c = centre(curve(p, i));
                // A curve counts as surrounding a disc when its point average lies within 8 pixels
                // of the disc centre.
                found |= Math.hypot(c[0] - d[0], c[1] - d[1]) < 8;
                assertTrue(curve(p, i).isOrientationOK());
            }
            assertTrue(found, "a curve around the disc at " + d[0]);
        }
        p.clearVelsaTro();
        assertEquals(1, p.getListBsp().size());
        // The restored circle has centre (100,100) and radius 90, so its first point is at x 190.
        assertEquals(190, curve(p, 0).get(0).getXP(), 1e-9);
    }

    @Test
    void everyCriterionMovesThePointsAlongTheirNormal() {
        for (int crit = SegPanel.VARIANCE1; crit <= SegPanel.GRADIENT4; crit++) {
            // Lambdas large enough that every criterion moves the point noticeably.
            BSPanel p = new BSPanel(30, 1, 1);
            p.setCriterion(crit);
            // Cloned because evolve moves points in place; without it, before and after would be
            // the same object.
            BSPoint before = (BSPoint) curve(p, 0).get(10).clone();
            p.evolve(true);
            BSPoint after = curve(p, 0).get(10);
            // point 10 is at the bottom of the circle, where the normal is vertical
            assertEquals(before.getXP(), after.getXP(), 1e-6, "criterion " + crit);
            assertNotEquals(before.getYP(), after.getYP(), 1e-3, "criterion " + crit);
        }
    }

    @Test
    void meanStepIsBounded() {
        // huge lambdas: a background point moves inwards by at most max(w,h)/2
        BSPanel p = new BSPanel(1000, 1000, 0);
        p.evolve(true);
        // Delta is clamped to max(200,200)/2 = 100, so the point at x 190 moves inwards to x 90.
        assertEquals(90, curve(p, 0).get(0).getXP(), 1e-6);
    }

    @Test
    void figureEightIsCutInTwoOrientedCurves() {
        BSPanel p = new BSPanel(1, 1, 1);
        // The form takes effect only at the next clear.
        p.setForm(BSpline.TORDU);
        p.clearVelsaTro();
        assertEquals(1, p.getListBsp().size());
        assertTrue(curve(p, 0).isIntersect(200, 200));
        p.cutVelsaTro();
        assertEquals(2, p.getListBsp().size());
        for (int i = 0; i < 2; i++) {
            assertTrue(curve(p, i).isOrientationOK());
            assertFalse(curve(p, i).isIntersect(200, 200));
        }
    }

    @Test
    void reorientTurnsAReversedCurve() {
        BSPanel p = new BSPanel(1, 1, 1);
        // Points are kept in the order given, which isOrientationOK rejects until reorientCurv
        // turns the curve.
        p.loadVelsaTro(new BufferedReader(new StringReader("4\n10 10\n10 50\n50 50\n50 10\n")));
        assertFalse(curve(p, 0).isOrientationOK());
        p.reorientCurv();
        assertTrue(curve(p, 0).isOrientationOK());
    }

    @Test
    void spacingBoundsApplyToCurrentAndNewCurves() {
        BSPanel p = new BSPanel(1, 1, 1);
        // 40 points about 14 apart on the initial circle
        p.setClose(20);
        // A release runs only the spacing check; close 20 exceeds the spacing of about 14, so
        // points are dropped.
        p.evolve(false);
        int fewer = curve(p, 0).size();
        assertTrue(fewer < 40);
        p.clearVelsaTro();
        p.setClose(5);
        p.setDistant(10);
        // Bounds 5 and 10 are below the spacing of about 14, so points are inserted.
        p.evolve(false);
        assertTrue(curve(p, 0).size() > 40);
        p = new BSPanel(1, 1, 1);
        p.regulDistances(-20);
        // resampled at length/(40-20), about 28
        assertEquals(20, curve(p, 0).size(), 1);
        assertEquals(28.3, curve(p, 0).get(0).dist(curve(p, 0).get(1)), 1);
    }

    @Test
    void curvesSavedAreLoadedBackAndBadTextKeepsThem() throws Exception {
        BSPanel p = new BSPanel(1, 1, 1);
        p.setForm(BSpline.TORDU);
        p.clearVelsaTro();
        p.cutVelsaTro();
        String saved = p.saveVelsaTroAsString();
        File f = new File(dir, "curves.txt");
        p.saveVelsaTro(f);

        BSPanel q = new BSPanel(1, 1, 1);
        q.loadVelsaTro(new BufferedReader(new FileReader(f)));
        assertEquals(2, q.getListBsp().size());
        assertEquals(saved, q.saveVelsaTroAsString());

        // A missing point line, a non-numeric count and a one-number point line all fail. The
        // curve list is replaced only after the whole text is read, so the saved curves remain.
        for (String bad : new String[] {"3\n1 2\n3 4\n", "x\n", "3\n1 2\n3\n5 6\n"}) {
            q.loadVelsaTro(new BufferedReader(new StringReader(bad)));
            assertEquals(saved, q.saveVelsaTroAsString());
        }
    }

    @Test
    void parametersRoundTripAndBadOnesGiveNull() throws Exception {
        BSPanel p = new BSPanel(0.5, 0.25, 3);
        p.setClose(7);
        p.setDistant(42);
        p.setCriterion(SegPanel.GRADIENT2);
        File f = new File(dir, "param.txt");
        p.saveParameters(f);
        BSparam b = p.loadParameters(new BufferedReader(new FileReader(f)));
        // The expected value is built by an anonymous subclass with an initializer and compared by
        // toString.
        assertEquals(new BSparam() {{ setClose(7); setDistant(42); setCriterion(4); setLambda1(0.5); setLambda2(0.25); setLambda3(3); }}.toString(), b.toString());

        javax.swing.JTextArea ta = new javax.swing.JTextArea();
        p.saveParameters(ta);
        assertEquals(b.toString(), p.loadParameters(new BufferedReader(new StringReader(ta.getText()))).toString());

        String text = b.toString();
        // A non-numeric distant and a missing lambda3, which falls back to an empty string, both
        // fail to parse and give null.
        assertNull(p.loadParameters(new BufferedReader(new StringReader(text.replace("42", "x")))));
        assertNull(p.loadParameters(new BufferedReader(new StringReader(text.replace("lambda3 = 3.0", "")))));
    }

    @Test
    void captureKeepsTracesUntilClear() {
        BSPanel p = new BSPanel(0.0001, 0.0001, 1);
        p.setCapture(true);
        for (int i = 0; i < 60; i++) click(p);
        // the initial circle stays painted as a trace
        assertEquals(Color.YELLOW.getRGB(), paint(p).getRGB(189, 107));
        p.clearVelsaTro();
        p.setCapture(false);
        click(p);
        // Clearing dropped the traces, and a step without capture keeps none, so the pixel is no
        // longer yellow.
        assertNotEquals(Color.YELLOW.getRGB(), paint(p).getRGB(189, 107));
    }

    @Test
    void regionMapShowsTheInsidesInsteadOfThePicture() {
        BSPanel p = new BSPanel(1, 1, 1);
        p.distMapShow();
        BufferedImage img = paint(p);
        // (150,150) lies inside one curve, giving count 1 and so colour (100,0,100); (3,3) lies
        // outside, giving count 0 and so black.
        assertEquals(new Color(100, 0, 100).getRGB(), img.getRGB(150, 150));
        assertEquals(Color.BLACK.getRGB(), img.getRGB(3, 3));
        p.distMapShow();
        // Toggling again draws the picture instead of the map.
        assertEquals(p.getBufferedImage().getRGB(3, 3), paint(p).getRGB(3, 3));
    }

    @Test
    void smoothingReadsTheSmoothedPicture() {
        BSPanel p = new BSPanel(1, 1, 1);
        // (95,100) is the right edge of the left disc: smoothing blends it with the background
        int raw = p.getI(95, 100);
        p.setSmoothing(true);
        int smooth = p.getI(95, 100);
        assertTrue(Math.abs(smooth - raw) > 10, raw + " / " + smooth);
        // Far from the disc edges, at (10,10), smoothing changes the value by at most 3.
        assertEquals(p.getI(10, 10), p.getIavtLiss(10, 10), 3);
    }

    @Test
    void imageChangesAndIsSavedAsPng() throws Exception {
        File in = new File(dir, "in.png");
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "png", in);
        BSPanel p = new BSPanel(1, 1, 1);
        // A missing file keeps the bundled 200-wide picture.
        p.changeImage(new File(dir, "missing.png"));
        assertEquals(200, p.getBufferedImage().getWidth());
        p.changeImage(in);
        assertEquals(80, p.getPreferredSize().height);
        File small = new File(dir, "small.png");
        ImageIO.write(new BufferedImage(60, 50, BufferedImage.TYPE_INT_RGB), "png", small);
        // The URL overload resizes the panel the same way.
        p.changeImage(small.toURI().toURL());
        assertEquals(50, p.getPreferredSize().height);
        p.changeImage(in.toURI().toURL());
        // Clearing is needed so the circle is sized to the new picture.
        p.clearVelsaTro();
        // the new circle fits the new picture: centre (60,40), radius 36
        assertEquals(96, curve(p, 0).get(0).getXP(), 1e-9);
        File out = new File(dir, "out.png");
        p.saveImage(out);
        // The saved PNG keeps the current picture's width of 120.
        assertEquals(120, ImageIO.read(out).getWidth());
    }

    @Test
    void levelSetBuiltFromTheCurveIsNegativeInside() {
        BSPanel p = new BSPanel(1, 1, 1);
        double[][] ls = new LSPanel(p).getLevelSet();
        assertTrue(ls[100][100] < -50);
        assertTrue(ls[5][5] > 0);
        // (190,100) lies on the initial curve, so the level set there is near zero.
        assertEquals(0, ls[190][100], 1.5);
    }
}
