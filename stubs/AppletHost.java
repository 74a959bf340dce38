// Stand-in for the browser's applet host, which no JDK here provides: it creates the applet,
// calls init() then start(), shows it in a window, and calls stop() when the window closes.
// Run it after the build with: java -cp target/classes stubs/AppletHost.java

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import velsatro.BSApplet;

public class AppletHost {

    public static void main(String[] args) {
        final BSApplet applet = new BSApplet();
        applet.init();
        applet.start();
        JFrame frame = new JFrame("Applet");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
            }
        });
        frame.getContentPane().add(applet);
        frame.pack();
        frame.setVisible(true);
    }
}
