/*
 * Builds the Swing content of the segmentation window: a shown SegPanel in the centre, a grid of
 * parameter controls and action buttons on the right, and a message label at the bottom. The shown
 * panel is either the BSPanel made at construction or an LSPanel built from it. Every control and
 * button reports to actionPerformed, which dispatches on the event source for controls and on the
 * action command for buttons. Start runs a LoopRun on its own thread over the shown panel, and
 * Stop or a mode switch waits for that thread through stopLoop. In applet mode, curves and
 * parameters pass through text dialogs and images come from a URL.
 */
package velsatro;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Content of the window: the panel shown (B-splines or level set) and the controls that drive it.
 * In applet mode no local file is used: curves and parameters go through a text area, images
 * come from a URL.
 */
public class BSFrame extends JPanel implements ActionListener {

	// lambdas de départ : le critère moyenne amène la courbe initiale sur les disques de l'image
	private static final double LAMBDA1 = 0.0001, LAMBDA2 = 0.0001, LAMBDA3 = 1.;

	/**
	 * Chooses text and URL dialogs over local files, and also drops the Save image button at
	 * construction.
	 */
	private boolean isApplet;
	/**
	 * Kept for the frame's whole life even while a level-set panel is shown; switching back reuses
	 * it, and the shape box always acts on it.
	 */
	private BSPanel bsPanel;
	/**
	 * Compared by identity with bsPanel to tell the mode: equal means B-spline mode. It stays
	 * package-visible because the tests read it.
	 */
	SegPanel shown;       // panel affiché
	/**
	 * Null when no loop runs; Start creates a loop only while this is null, so this frame runs at
	 * most one loop thread.
	 */
	private LoopRun loop; // boucle d'évolution en cours
	private Thread loopThread;

	/**
	 * The selected index is passed unchanged as the criterion number, so the item order must match
	 * SegPanel's criterion constants; the tests select SegPanel.GRADIENT3 by index.
	 */
	JComboBox critBox = new JComboBox(new String[] {"mean", "variance1", "variance2",
		"gradient1", "gradient2", "gradient3", "gradient4"});
	/**
	 * The index is mapped through the array in actionPerformed to BSpline form constants, so both
	 * orders must stay aligned.
	 */
	JComboBox formBox = new JComboBox(new String[] {"circle", "ellipse", "figure-eight"});
	/**
	 * Index 1 means level set; actionPerformed compares it with the shown panel.
	 */
	JComboBox modeBox = new JComboBox(new String[] {"B-splines", "level set"});
	JTextField l1Field = new JTextField(""+LAMBDA1, 6);
	JTextField l2Field = new JTextField(""+LAMBDA2, 6);
	JTextField l3Field = new JTextField(""+LAMBDA3, 6);
	/**
	 * Close and distant are parsed with Integer.parseInt, so a value such as 12.5 is rejected as
	 * not a number.
	 */
	JTextField closeField = new JTextField(""+BSpline.CLOSE, 6);
	JTextField distantField = new JTextField(""+BSpline.DISTANT, 6);
	JCheckBox smoothBox = new JCheckBox("smoothing");
	JCheckBox captureBox = new JCheckBox("capture");
	JLabel message = new JLabel(" ");
	/**
	 * Two-column grid of buttons, package-visible so the tests can count them.
	 */
	JPanel buttons = new JPanel(new GridLayout(0, 2));

	public BSFrame(boolean isApplet) {
		super(new BorderLayout());
		this.isApplet = isApplet;
		bsPanel = new BSPanel(LAMBDA1, LAMBDA2, LAMBDA3);
		shown = bsPanel;

		// Each addRow call fills two cells, a label and then its control, so every control gets
		// its own row; the checkboxes take an empty label to keep that pairing.
		JPanel controls = new JPanel(new GridLayout(0, 2));
		addRow(controls, "criterion", critBox);
		addRow(controls, "shape", formBox);
		addRow(controls, "mode", modeBox);
		addRow(controls, "lambda1", l1Field);
		addRow(controls, "lambda2", l2Field);
		addRow(controls, "lambda3", l3Field);
		addRow(controls, "close", closeField);
		addRow(controls, "distant", distantField);
		addRow(controls, "", smoothBox);
		addRow(controls, "", captureBox);

		String[] labels = {"Start", "Stop", "Clear", "Cut", "Reorient", "Regularise",
			"Distance map", "Open image", "Save image", "Save curves", "Load curves",
			"Save parameters", "Load parameters"};
		for (int i = 0; i < labels.length; i++) {
			// an applet saves no local file, so it has no Save image
			if (isApplet && labels[i].equals("Save image")) continue;
			JButton b = new JButton(labels[i]);
			// The button text becomes its action command, which actionPerformed matches with
			// equals, so renaming a label means changing the matching test there.
			b.addActionListener(this);
			buttons.add(b);
		}

		JPanel right = new JPanel(new BorderLayout());
		right.add(controls, BorderLayout.NORTH);
		right.add(buttons, BorderLayout.CENTER);
		add(shown, BorderLayout.CENTER);
		add(right, BorderLayout.EAST);
		add(message, BorderLayout.SOUTH);
	}

	/**
	 * The curves are cleared after the image change so the initial curve is sized to the new
	 * picture; a 120x80 image gives a first point at x 96. A missing or unreadable file leaves the
	 * bundled 200-wide picture, as the tests check.
	 */
	public BSFrame(boolean isApplet, String imageName) {
		this(isApplet);
		bsPanel.changeImage(new File(imageName));
		bsPanel.clearVelsaTro();
	}

	/**
	 * Any component that is neither a text field nor a checkbox is cast to JComboBox, so passing
	 * another type throws ClassCastException.
	 */
	private void addRow(JPanel p, String label, javax.swing.JComponent c) {
		p.add(new JLabel(label));
		p.add(c);
		if (c instanceof JTextField) ((JTextField) c).addActionListener(this);
		else if (c instanceof JCheckBox) ((JCheckBox) c).addActionListener(this);
		else ((JComboBox) c).addActionListener(this);
	}

	/**
	 * Applies the criterion and the fields to the panel shown; a field that is not a number shows
	 * a message and nothing is changed.
	 */
	private boolean applyControls() {
		// All five values are parsed before any setter runs, so one bad field leaves the panel
		// entirely unchanged. An empty field also fails, because parseDouble throws on an empty
		// string.
		double l1, l2, l3;
		int cl, ds;
		try {
			l1 = Double.parseDouble(l1Field.getText());
			l2 = Double.parseDouble(l2Field.getText());
			l3 = Double.parseDouble(l3Field.getText());
			// Integer.parseInt does not skip surrounding spaces the way Double.parseDouble does,
			// so the integer fields are trimmed first.
			cl = Integer.parseInt(closeField.getText().trim());
			ds = Integer.parseInt(distantField.getText().trim());
		} catch (NumberFormatException e) {
			message.setText("Not a number: " + e.getMessage());
			return false;
		}
		shown.setCriterion(critBox.getSelectedIndex());
		shown.setLambda1(l1);
		shown.setLambda2(l2);
		shown.setLambda3(l3);
		shown.setClose(cl);
		shown.setDistant(ds);
		// Clears a message left by an earlier parse failure.
		message.setText(" ");
		return true;
	}

	// arrête la boucle et attend la fin de son pas en cours
	private void stopLoop() {
		// Clearing the flag lets the loop leave after its current step, and join waits for that
		// step. As a result, no step of the loop changes the panel after this returns. An
		// interrupt during the wait is ignored, and the loop is still dropped so Start can run
		// again.
		if (loop == null) return;
		loop.setInLoop(false);
		try {
			loopThread.join();
		} catch (InterruptedException e) {
		}
		loop = null;
	}

	/**
	 * The new panel is given the current checkbox and field values, and newImage then resizes the
	 * window to its size.
	 */
	private void showPanel(SegPanel p) {
		remove(shown);
		shown = p;
		add(shown, BorderLayout.CENTER);
		shown.setSmoothing(smoothBox.isSelected());
		shown.setCapture(captureBox.isSelected());
		applyControls();
		newImage();
	}

	// après une nouvelle image, le panel affiché est montré en entier et la fenêtre s'y ajuste
	private void newImage() {
		// The window is repacked only if this panel already sits in one; getWindowAncestor returns
		// null before that, as in the tests.
		shown.revalidate();
		revalidate();
		Window w = SwingUtilities.getWindowAncestor(this);
		if (w != null) w.pack();
		repaint();
	}

	// shows loaded parameters in the controls and applies them to the panel shown
	void setParam(BSparam p) {
		// Null is what a failed loadParameters returns, so a bad file leaves the controls as they
		// were.
		if (p == null) return;
		// An out-of-range criterion keeps the current selection, since setSelectedIndex would
		// throw IllegalArgumentException.
		if (p.getCriterion() >= 0 && p.getCriterion() < critBox.getItemCount())
			critBox.setSelectedIndex(p.getCriterion());
		l1Field.setText("" + p.getLambda1());
		l2Field.setText("" + p.getLambda2());
		l3Field.setText("" + p.getLambda3());
		// a level-set file holds no close or distant
		if (shown == bsPanel) {
			// In level-set mode these fields keep their text, and applyControls re-sends those
			// unchanged values.
			closeField.setText("" + p.getClose());
			distantField.setText("" + p.getDistant());
		}
		// The text just written is parsed back, so loaded values reach the panel by the same path
		// as typed ones.
		applyControls();
	}

	// text area shown in a dialog, for the applet
	private JTextArea textDialog(String title, JTextArea ta, boolean load) {
		// Loading offers OK and Cancel and returns the area only on OK. Saving shows a
		// single-button dialog used only to display text for copying.
		int r = JOptionPane.showConfirmDialog(this, new JScrollPane(ta), title,
			load ? JOptionPane.OK_CANCEL_OPTION : JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE);
		return (r == JOptionPane.OK_OPTION) ? ta : null;
	}

	private File chooseFile(boolean open) {
		// Starts in the working directory; returns null when the user cancels.
		JFileChooser fc = new JFileChooser(".");
		int r = open ? fc.showOpenDialog(this) : fc.showSaveDialog(this);
		return (r == JFileChooser.APPROVE_OPTION) ? fc.getSelectedFile() : null;
	}

	// reader of a chosen file, or of the text pasted in the applet's dialog
	private BufferedReader chooseReader(String title) throws IOException {
		// Null when the dialog is cancelled. A file that cannot be opened throws
		// FileNotFoundException, which actionPerformed reports as unable to open.
		Reader r = null;
		if (isApplet) {
			JTextArea ta = textDialog(title, new JTextArea(20, 40), true);
			if (ta != null) r = new StringReader(ta.getText());
		} else {
			File f = chooseFile(true);
			if (f != null) r = new FileReader(f);
		}
		return (r == null) ? null : new BufferedReader(r);
	}

	public void actionPerformed(ActionEvent e) {
		// Sources are tested before commands because a text field's action command is its own
		// text, so a field holding "Start" must not start the loop.
		Object src = e.getSource();
		String cmd = e.getActionCommand();
		try {
			// The criterion is applied directly, without reparsing the fields.
			if (src == critBox) shown.setCriterion(critBox.getSelectedIndex());
			else if (src == smoothBox) shown.setSmoothing(smoothBox.isSelected());
			else if (src == captureBox) shown.setCapture(captureBox.isSelected());
			else if (src instanceof JTextField) applyControls();
			else if (src == formBox) {
				// Selecting a shape replaces the curves of bsPanel with one curve of that shape,
				// even while the level-set panel is shown.
				bsPanel.setForm(new int[] {BSpline.CIRCLE, BSpline.ELLIPSE, BSpline.TORDU}[formBox.getSelectedIndex()]);
				bsPanel.clearVelsaTro();
			} else if (src == modeBox && (modeBox.getSelectedIndex() == 1) != (shown != bsPanel)) {
				// The loop is stopped before the panel it drives is removed.
				stopLoop();
				showPanel((modeBox.getSelectedIndex() == 1) ? new LSPanel(bsPanel) : bsPanel);
			} else if (cmd.equals("Start")) {
				// A second Start while a loop runs does nothing, and a non-numeric field prevents
				// the start.
				if (loop == null && applyControls()) {
					loop = new LoopRun(shown);
					loopThread = new Thread(loop);
					loopThread.start();
				}
			} else if (cmd.equals("Stop")) stopLoop();
			else if (cmd.equals("Clear")) shown.clearVelsaTro();
			else if (cmd.equals("Cut")) shown.cutVelsaTro();
			else if (cmd.equals("Reorient")) shown.reorientCurv();
			else if (cmd.equals("Regularise")) shown.regulDistances(0);
			else if (cmd.equals("Distance map")) shown.distMapShow();
			else if (cmd.equals("Open image")) {
				if (isApplet) {
					// Null on cancel; a string that is not a URL throws MalformedURLException,
					// reported below.
					String s = JOptionPane.showInputDialog(this, "Image URL");
					if (s != null) shown.changeImage(new URL(s));
				} else {
					File f = chooseFile(true);
					if (f != null) shown.changeImage(f);
				}
				// Runs even after a cancelled dialog, simply repacking at the current size.
				newImage();
			} else if (cmd.equals("Save image")) {
				File f = chooseFile(false);
				if (f != null) shown.saveImage(f);
			} else if (cmd.equals("Save curves")) {
				if (isApplet) textDialog("Curves", new JTextArea(shown.saveVelsaTroAsString(), 20, 40), false);
				else {
					File f = chooseFile(false);
					if (f != null) shown.saveVelsaTro(f);
				}
			} else if (cmd.equals("Save parameters")) {
				if (isApplet) {
					JTextArea ta = new JTextArea(20, 40);
					// The parameter text is appended to the empty area, which is then shown for
					// copying.
					shown.saveParameters(ta);
					textDialog("Parameters", ta, false);
				} else {
					File f = chooseFile(false);
					if (f != null) shown.saveParameters(f);
				}
			} else if (cmd.equals("Load curves")) {
				BufferedReader br = chooseReader("Curves");
				if (br != null) shown.loadVelsaTro(br);
			} else if (cmd.equals("Load parameters")) {
				BufferedReader br = chooseReader("Parameters");
				// The panel shown reads the file, and setParam puts the result into the controls.
				if (br != null) setParam(shown.loadParameters(br));
			}
		} catch (MalformedURLException ex) {
			message.setText("Malformed URL: " + ex.getMessage());
		} catch (IOException ex) {
			message.setText("Unable to open file: " + ex.getMessage());
		}
	}
}
