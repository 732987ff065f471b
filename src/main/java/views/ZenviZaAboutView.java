/*
 * Builds the About window: a centred title above a centred description, packed to fit and placed
 * in the middle of the screen.
 */
package views;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * About window of the Neurite Tracer plug-in.
 */
public class ZenviZaAboutView extends JFrame {

    public ZenviZaAboutView() {
        initComponents();
    }

    private void initComponents() {
        JLabel titleLabel = new JLabel("Automatic Neurite Tracer", SwingConstants.CENTER);
        JLabel textLabel = new JLabel("Traces neurites in image stacks and tracks them from frame to frame.",
                SwingConstants.CENTER);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        textLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));

        // Closing disposes only this frame, leaving the tracer window open.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("About");
        getContentPane().add(titleLabel, BorderLayout.NORTH);
        getContentPane().add(textLabel, BorderLayout.CENTER);
        pack();

        // Centring uses the packed size, so it must follow pack; before it the frame's width and
        // height are still zero.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
    }
}
