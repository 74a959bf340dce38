/*
 * Starts the BSFrame interface in one of two ways. As an applet, init installs a BSFrame built
 * with true as the content pane. Standalone, main builds one with false, plus the first argument
 * if there is one, inside a decorated window that exits the program when closed.
 */
package velsatro;

import javax.swing.JApplet;
import javax.swing.JFrame;

public class BSApplet extends JApplet {

    public void init() {
	System.err.println("init called");
	BSFrame panel = new BSFrame(true);
	setContentPane(panel);
    }
    
    public void start() {
	System.err.println("start called");	
    }

    public void stop() {
	System.err.println("stop called");	
    }
    
  public static void main(String args[]) {                   
    JFrame.setDefaultLookAndFeelDecorated(true);
    JFrame frame = new JFrame("BSpline and LevelSet methods tutorial");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    BSFrame  demo;    
    if (args.length > 0)
      demo = new BSFrame(false, args[0]);
    else
      demo = new BSFrame(false);
    frame.getContentPane().add(demo);
    frame.pack();
    frame.setVisible(true);
  }
}
