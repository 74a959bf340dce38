/*
 * Drives BSFrame without showing a window. Buttons are simulated by calling actionPerformed with
 * their command, boxes by setSelectedIndex and fields by postActionEvent. Results are read through
 * the frame's package-visible fields. The tests cover the starting image, button counts, the mode
 * round-trip, the loop thread, a parameter-file round-trip and rejection of non-numbers.
 */
package velsatro;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BSFrameTest {

    @TempDir
    File dir;

    /**
     * The source is the frame itself, matching none of the controls, so dispatch reaches the
     * command branches as a button would.
     */
    static void press(BSFrame f, String button) {
        f.actionPerformed(new ActionEvent(f, ActionEvent.ACTION_PERFORMED, button));
    }

    /**
     * The cast means this works only while the B-spline panel is shown.
     */
    static double x0(BSFrame f) {
        return ((BSpline) ((BSPanel) f.shown).getListBsp().get(0)).get(0).getXP();
    }

    @Test
    void startsWithTheBundledPictureOrTheNamedImage() throws Exception {
        BSFrame f = new BSFrame(false);
        assertEquals(200, f.shown.getBufferedImage().getWidth());
        assertEquals(1, ((BSPanel) f.shown).getListBsp().size());
        assertEquals(13, f.buttons.getComponentCount());

        File img = new File(dir, "img.png");
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", img);
        // A 120x80 picture gives a circle centred at (60,40) with radius 36, so the first point is
        // at x 96.
        assertEquals(96, x0(new BSFrame(false, img.getPath())), 1e-9);
        BSFrame missing = new BSFrame(false, new File(dir, "none.png").getPath());
        assertEquals(200, missing.shown.getBufferedImage().getWidth());
        File text = new File(dir, "text.png");
        java.nio.file.Files.writeString(text.toPath(), "not an image");
        assertEquals(200, new BSFrame(false, text.getPath()).shown.getBufferedImage().getWidth());
    }

    @Test
    void appletHasNoSaveImage() {
        BSFrame f = new BSFrame(true);
        assertEquals(12, f.buttons.getComponentCount());
    }

    @Test
    void modeSwitchShowsALevelSetOfTheCurvesAndBack() {
        BSFrame f = new BSFrame(false);
        SegPanel bs = f.shown;
        f.critBox.setSelectedIndex(SegPanel.GRADIENT3);
        // Changing the selection fires actionPerformed synchronously, which builds the LSPanel.
        f.modeBox.setSelectedIndex(1);
        LSPanel ls = (LSPanel) f.shown;
        assertTrue(ls.getLevelSet()[100][100] < 0 && ls.getLevelSet()[3][3] > 0);
        assertEquals(SegPanel.GRADIENT3, ls.criterion);
        assertEquals(1, ls.getLambda3());
        f.modeBox.setSelectedIndex(0);
        assertSame(bs, f.shown);
    }

    @Test
    void startThenStopRunsTheLoopOnTheShownPanel() throws Exception {
        BSFrame f = new BSFrame(false);
        press(f, "Start");
        // The initial first point sits at x 190; the test waits at most 100 x 50 ms for the loop
        // to move it.
        for (int i = 0; i < 100 && x0(f) == 190; i++) Thread.sleep(50);
        press(f, "Stop");
        double stopped = x0(f);
        assertTrue(stopped < 190);
        // No change during 300 ms after Stop shows the thread has finished.
        Thread.sleep(300);
        assertEquals(stopped, x0(f));
    }

    @Test
    void shapeAndParametersFileFillTheControlsAndThePanel() throws Exception {
        BSFrame f = new BSFrame(false);
        f.formBox.setSelectedIndex(2);
        press(f, "Cut");
        assertEquals(2, ((BSPanel) f.shown).getListBsp().size());

        f.l1Field.setText("0.5");
        f.distantField.setText("30");
        // The event runs applyControls, which applies every field, so distant 30 reaches the panel
        // too.
        f.l1Field.postActionEvent();
        File p = new File(dir, "param.txt");
        f.shown.saveParameters(p);
        f.l1Field.setText("2");
        f.distantField.setText("40");
        f.l1Field.postActionEvent();
        // Loading overwrites the texts 2 and 40 with the saved 0.5 and 30.
        f.setParam(f.shown.loadParameters(new BufferedReader(new FileReader(p))));
        assertEquals("0.5", f.l1Field.getText());
        assertEquals("30", f.distantField.getText());
        assertEquals(0.5, f.shown.getLambda1());
    }

    @Test
    void aFieldThatIsNotANumberChangesNothing() {
        BSFrame f = new BSFrame(false);
        f.l1Field.setText("0.5");
        // The empty lambda2 fails to parse before any setter runs, so lambda1 stays 0.0001 even
        // though its field reads 0.5.
        f.l2Field.setText("");
        f.l2Field.postActionEvent();
        assertEquals(0.0001, f.shown.getLambda1());
        assertTrue(f.message.getText().startsWith("Not a number"));
    }
}
