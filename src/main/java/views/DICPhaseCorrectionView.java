/*
 * Builds a Swing form that gathers the inputs for a DIC phase correction and runs it. The
 * constructor reads the titles of the open ImageJ images, needs at least three, and only then
 * builds the form. On the form the user picks a source, a min and a max image from those titles,
 * and sets numeric parameters and a bias choice. Accept looks the three images up again by title,
 * passes them to DICPhaseCorrectionController along with the parsed values, and shows whatever
 * image calculate returns. Cancel and Accept both end by disposing the frame.
 */
package views;

import controllers.DICPhaseCorrectionController;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * DICPhaseCorrectionView is the GUI interface for the DICPhaseCorrectionController.
 */
public class DICPhaseCorrectionView extends JFrame {

    /**
     * Titles of the open images, in WindowManager.getIDList order; all three image combo boxes are
     * built from this one array.
     */
    private String[] openWindows;
    /**
     * Stays null when fewer than three images are open, because the ID list is only fetched on the
     * success path.
     */
    private int[] windows_id = null;

    /**
     * Indexed by the position selected in biasComboBox, so its order must match the combo labels:
     * index 1 ("1/2 Pi") gives π/2 and index 3 ("3/4 Pi") gives 3π/4.
     */
    private static final double[] BIAS = {0, Math.PI/2.0, Math.PI, 3*Math.PI/4.0, 2*Math.PI};

    /**
     * Creates the form if at least three images are open.
     */
    public DICPhaseCorrectionView() {
        // The array is sized from the image count, and that count alone decides whether the form
        // is built.
        openWindows = new String[WindowManager.getImageCount()];
        if(openWindows.length < 3) {
            // initComponents is skipped here, so every component field stays null and the frame
            // has no content.
            IJ.error("Error", "Three images are needed");
        }
        else {
            windows_id = WindowManager.getIDList();
            for(int i = 0; i < openWindows.length; i++) {
                // Only the titles are kept; the images are found again by title when Accept is
                // pressed.
                openWindows[i] = WindowManager.getImage(windows_id[i]).getTitle();
            }
            initComponents();
        }
    }

    /**
     * Initialize components and sets the layout of the DIC Phase Correction interface.
     */
    private void initComponents() {
        // Every component is created before any is configured, because the layout code below
        // refers to all of them. The fields are declared at the end of the class.
        filesPanel = new JPanel();
        sourceLabel = new JLabel();
        minLabel = new JLabel();
        maxLabel = new JLabel();
        sourceComboBox = new JComboBox(openWindows);
        minComboBox = new JComboBox(openWindows);
        maxComboBox = new JComboBox(openWindows);
        optionPanel = new JPanel();
        dxLabel = new JLabel();
        dyLabel = new JLabel();
        dxTextField = new JTextField();
        dyTextField = new JTextField();
        biasLabel = new JLabel();
        biasComboBox = new JComboBox();
        sigmaLabel = new JLabel();
        sigmaTextField = new JTextField();
        snrLabel = new JLabel();
        snrTextField = new JTextField();
        buttonPanel = new JPanel();
        cancelButton = new JButton();
        acceptButton = new JButton();

        // DISPOSE_ON_CLOSE makes the window's close button release the frame the same way Cancel
        // does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("DIC Phase Correction");
        // Keeps the form in front of the image windows while the user chooses among them.
        setAlwaysOnTop(true);
        setLocationByPlatform(true);

        filesPanel.setBorder(BorderFactory.createEtchedBorder());
        filesPanel.setName("filesPanel"); // NOI18N

        sourceLabel.setText("Source Image:");
        sourceLabel.setName("sourceLabel"); // NOI18N

        minLabel.setText("Min Image:");
        minLabel.setName("minLabel"); // NOI18N

        maxLabel.setText("Max Image:");
        maxLabel.setName("maxLabel"); // NOI18N

        sourceComboBox.setName("sourceComboBox"); // NOI18N
        // Defaults to the last, second-to-last and third-to-last titles, so with exactly three
        // images each box starts on a different one. The constructor's three-image check keeps
        // these indices from going negative.
        sourceComboBox.setSelectedIndex(openWindows.length - 1);

        minComboBox.setName("minComboBox"); // NOI18N
        minComboBox.setSelectedIndex(openWindows.length - 2);

        maxComboBox.setName("maxComboBox"); // NOI18N
        maxComboBox.setSelectedIndex(openWindows.length - 3);

        // Horizontally, the labels share one right-aligned column after a 25-pixel indent and the
        // combo boxes share a second column. The source box has a preferred width of 319 pixels,
        // and the min and max boxes may stretch to the width of that column.
        GroupLayout filesPanelLayout = new GroupLayout(filesPanel);
        filesPanel.setLayout(filesPanelLayout);
        filesPanelLayout.setHorizontalGroup(
                filesPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(filesPanelLayout.createSequentialGroup()
                                .add(25, 25, 25)
                                .add(filesPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                                        .add(minLabel)
                                        .add(maxLabel)
                                        .add(sourceLabel))
                                .addPreferredGap(LayoutStyle.RELATED, 17, Short.MAX_VALUE)
                                .add(filesPanelLayout.createParallelGroup(GroupLayout.LEADING, false)
                                        .add(minComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(maxComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(GroupLayout.TRAILING, sourceComboBox, GroupLayout.PREFERRED_SIZE, 319, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );
        // Vertically, each label sits on the baseline of its combo box in the order source, min,
        // max, with spare height going above the rows.
        filesPanelLayout.setVerticalGroup(
                filesPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, filesPanelLayout.createSequentialGroup()
                                .addContainerGap(20, Short.MAX_VALUE)
                                .add(filesPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(sourceComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(sourceLabel))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(filesPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(minComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(minLabel))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(filesPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(maxComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(maxLabel))
                                .addContainerGap())
        );

        optionPanel.setBorder(BorderFactory.createEtchedBorder());
        optionPanel.setName("optionPanel"); // NOI18N

        dxLabel.setText("Delta X:");
        dxLabel.setName("dxLabel"); // NOI18N

        dyLabel.setText("Delta Y:");
        dyLabel.setName("dyLabel"); // NOI18N

        // The default texts here are only strings; Accept parses them.
        dxTextField.setText("1.2");
        dxTextField.setName("dxTextField"); // NOI18N
        dxTextField.setPreferredSize(new Dimension(60, 25));

        dyTextField.setText("0.0");
        dyTextField.setName("dyTextField"); // NOI18N
        dyTextField.setPreferredSize(new Dimension(60, 25));

        biasLabel.setText("DIC Bias:");
        biasLabel.setName("biasLabel"); // NOI18N

        // The label order matches BIAS, which Accept indexes with the selected position.
        biasComboBox.setModel(new DefaultComboBoxModel(new String[] {"0", "1/2 Pi", "Pi", "3/4 Pi", "2 Pi"}));
        // Index 1 makes π/2 the default bias.
        biasComboBox.setSelectedIndex(1);
        biasComboBox.setName("biasComboBox"); // NOI18N
        biasComboBox.setPreferredSize(new Dimension(80, 25));

        sigmaLabel.setText("Sigma:");
        sigmaLabel.setName("sigmaLabel"); // NOI18N

        sigmaTextField.setText("1.0");
        sigmaTextField.setName("sigmaTextField"); // NOI18N
        sigmaTextField.setPreferredSize(new Dimension(60, 25));

        snrLabel.setText("Max. signal to noise ratio:");
        snrLabel.setName("snrLabel"); // NOI18N

        snrTextField.setText("1000");
        snrTextField.setName("snrTextField"); // NOI18N
        snrTextField.setPreferredSize(new Dimension(60, 25));

        GroupLayout optionPanelLayout = new GroupLayout(optionPanel);
        optionPanel.setLayout(optionPanelLayout);
        // Arranges the option fields as a grid: Delta X with DIC Bias, Delta Y with Sigma, and the
        // signal-to-noise label. The labels and the Delta fields sit in the left group, while the
        // sigma field, the signal-to-noise field and the bias box share the right column.
        optionPanelLayout.setHorizontalGroup(
                optionPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(GroupLayout.TRAILING, optionPanelLayout.createSequentialGroup()
                                .add(74, 74, 74)
                                .add(optionPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                                        .add(optionPanelLayout.createSequentialGroup()
                                                .add(66, 66, 66)
                                                .add(snrLabel, GroupLayout.DEFAULT_SIZE, 167, Short.MAX_VALUE))
                                        .add(GroupLayout.LEADING, optionPanelLayout.createSequentialGroup()
                                                .add(dyLabel, GroupLayout.DEFAULT_SIZE, 51, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(dyTextField, GroupLayout.DEFAULT_SIZE, 61, Short.MAX_VALUE)
                                                .add(65, 65, 65)
                                                .add(sigmaLabel, GroupLayout.DEFAULT_SIZE, 46, Short.MAX_VALUE))
                                        .add(GroupLayout.LEADING, optionPanelLayout.createSequentialGroup()
                                                .add(dxLabel, GroupLayout.DEFAULT_SIZE, 53, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.RELATED)
                                                .add(dxTextField, GroupLayout.DEFAULT_SIZE, 61, Short.MAX_VALUE)
                                                .add(51, 51, 51)
                                                .add(biasLabel, GroupLayout.DEFAULT_SIZE, 58, Short.MAX_VALUE)))
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(optionPanelLayout.createParallelGroup(GroupLayout.LEADING)
                                        .add(optionPanelLayout.createSequentialGroup()
                                                .add(sigmaTextField, GroupLayout.DEFAULT_SIZE, 73, Short.MAX_VALUE)
                                                .add(20, 20, 20))
                                        .add(optionPanelLayout.createSequentialGroup()
                                                .add(snrTextField, GroupLayout.DEFAULT_SIZE, 73, Short.MAX_VALUE)
                                                .add(20, 20, 20))
                                        .add(biasComboBox, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE))
                                .add(56, 56, 56))
        );
        // Stacks three baseline-aligned rows: the Delta X row with the bias, the Delta Y row with
        // sigma, and the signal-to-noise row. Unrelated gaps go between the rows and spare height
        // goes to the bottom.
        optionPanelLayout.setVerticalGroup(
                optionPanelLayout.createParallelGroup(GroupLayout.LEADING)
                        .add(optionPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .add(optionPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(dxLabel)
                                        .add(dxTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(biasLabel)
                                        .add(biasComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(optionPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(dyLabel)
                                        .add(dyTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .add(sigmaLabel)
                                        .add(sigmaTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.UNRELATED)
                                .add(optionPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                                        .add(snrLabel)
                                        .add(snrTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        buttonPanel.setName("buttonPanel"); // NOI18N
        // Right-aligned flow layout; Cancel is added first, so it appears to the left of Accept.
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        cancelButton.setText("Cancel");
        cancelButton.setName("cancelButton"); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(cancelButton);

        acceptButton.setText("Accept");
        acceptButton.setName("acceptButton"); // NOI18N
        acceptButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                acceptButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(acceptButton);

        // Stacks the files panel, the option panel and the button panel. Only the button panel
        // takes extra height, and all three take the full width.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(filesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(optionPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(buttonPanel, GroupLayout.DEFAULT_SIZE, 470, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.LEADING)
                        .add(layout.createSequentialGroup()
                                .add(filesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(optionPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(buttonPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a 470x337 frame on the screen: on a 1920x1080 screen it is placed at x = 725 and
        // y = (1080-337)/2 = 371 after integer division.
        setBounds((screenSize.width-470)/2, (screenSize.height-337)/2, 470, 337);
    }

    /**
     * Closes the GUI interface without running the correction.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        // Hides the frame and then releases its native resources; the controller is never built on
        // this path.
        setVisible(false);
        dispose();
    }

    /**
     * Sets the user defined values into DICPhaseCorrectionController and executes it.
     * The obtained result is shown in the corresponding display window.
     */
    private void acceptButtonActionPerformed(ActionEvent evt) {
        // The casts hold because all three combo boxes were built from the String array
        // openWindows.
        String sourceTitle = (String) sourceComboBox.getSelectedItem();
        String minTitle = (String) minComboBox.getSelectedItem();
        String maxTitle = (String) maxComboBox.getSelectedItem();

        // Images are looked up by the selected title, not by the IDs collected in the constructor.
        ImagePlus source = WindowManager.getImage(sourceTitle);
        ImagePlus min = WindowManager.getImage(minTitle);
        ImagePlus max = WindowManager.getImage(maxTitle);
        // All arguments are parsed before the controller is built, so non-numeric text in any
        // field throws NumberFormatException before calculate runs, with the button still enabled.
        DICPhaseCorrectionController DICC = new DICPhaseCorrectionController(source, min, max,
                BIAS[biasComboBox.getSelectedIndex()], Double.parseDouble(dxTextField.getText()),
                Double.parseDouble(dyTextField.getText()), Double.parseDouble(sigmaTextField.getText()),
                Double.parseDouble(snrTextField.getText()));
        // Disabled before the run so a second click cannot start another one. The frame is
        // disposed afterwards, so the button is never enabled again.
        acceptButton.setEnabled(false);
        // calculate runs on the Swing event thread, so the whole interface is blocked until it
        // returns. It returns null after showing an error.
        ImagePlus resultImage = DICC.calculate();
        // The form is disposed whether or not a result image is shown.
        if (resultImage != null) resultImage.show();
        dispose();
        setVisible(false);
    }

    // Variables declaration
    private JButton acceptButton;
    /**
     * Its selected index is the position read from BIAS, not a parsed value.
     */
    private JComboBox biasComboBox;
    private JLabel biasLabel;
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JLabel dxLabel;
    private JTextField dxTextField;
    private JLabel dyLabel;
    private JTextField dyTextField;
    private JPanel filesPanel;
    private JComboBox maxComboBox;
    private JLabel maxLabel;
    private JComboBox minComboBox;
    private JLabel minLabel;
    private JPanel optionPanel;
    private JLabel sigmaLabel;
    private JTextField sigmaTextField;
    private JLabel snrLabel;
    private JTextField snrTextField;
    private JComboBox sourceComboBox;
    private JLabel sourceLabel;
}
