/*
 * Shows a settings window for neurite tracing and keeps each value in the per-user preferences
 * node "NEURITE_SEGMENT", so it survives between runs. initComponents builds four titled groups of
 * spinners and check boxes: live-wire, snake, descriptor and ridge tracking. Each control starts
 * from its stored preference, or from a built-in default when no value is stored. From then on,
 * every change listener writes that control's value straight back under its key. The Accept button
 * writes every value except the automatic-sensitivity flag once more, then closes the frame.
 */
package views;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * A frame that both shows and stores the tracing settings; it has no other state beyond its
 * widgets and the preferences node they write to.
 */
public class NeuriteTracingConfigView extends javax.swing.JFrame 
{
    /**
     * Preferences.userRoot() is per operating-system user, so every instance of this frame, and
     * anything else that opens the same node, reads and writes the same stored values.
     */
    private java.util.prefs.Preferences prefs = java.util.prefs.Preferences.userRoot().node("NEURITE_SEGMENT");
    
    /** Preference keys for the live-wire settings */
    private String GAMMA = "lw_gamma";
    /**
     * The keys below are plain strings used for both reading in initComponents and writing in the
     * handlers; renaming one means a stored value under the old name is no longer found and the
     * default is shown.
     */
    private String SMOOTH = "lw_smooth";
    
    /** Preference keys for the snake settings */
    private String E_ELAST = "e_elast";
    private String E_CURV = "e_curv";
    private String E_IMAGE = "e_image";
    private String SNAKE_WS = "snake_ws";
    
    /** Preference keys for the descriptor settings */
    private String DES_SIZE = "descriptor_size";
    private String DES_WS = "descriptor_ws";
    
    /** Preference keys for the ridge tracking settings */
    private String SENSIVITY = "sensivity";
    private String SENS_MIN = "sens_min";
    private String SENS_MAX = "sens_max";
    private String RIDGE_CURV = "ridge_curve";
    private String RIDGE_ANGLE = "ridge_angle";
    private String FINAL_CHECK = "final_check";
        
    /**
     * All widget setup, including reading stored preferences, happens here, so building the frame
     * touches the preferences store before it is made visible.
     */
    public NeuriteTracingConfigView() {
        initComponents();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {                           
                
        // Every widget is created first, before any layout or model is set, because later steps
        // add them to panels in a fixed order that decides their on-screen order.
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        lw_gammaSpinner = new JSpinner();
        jLabel2 = new JLabel();
        lw_smoothSpinner = new JSpinner();
        jPanel2 = new JPanel();
        jLabel3 = new JLabel();
        E_elastSpinner = new JSpinner();
        jLabel4 = new JLabel();
        E_curvSpinner = new JSpinner();
        jLabel5 = new JLabel();
        E_imageSpinner = new JSpinner();
        jLabel6 = new JLabel();
        snake_wsSpinner = new JSpinner();
        jPanel3 = new JPanel();
        jLabel7 = new JLabel();
        descriptorSizeSpinner = new JSpinner();
        jLabel8 = new JLabel();
        descriptor_wsSpinner = new JSpinner();
        jPanel4 = new JPanel();
        finalCheckBox = new JCheckBox();
        jLabel9 = new JLabel();
        sensAutoCheckBox = new JCheckBox();
        jLabel10 = new JLabel();
        sensMinSpinner = new JSpinner();
        jLabel11 = new JLabel();
        sensMaxSpinner = new JSpinner();
        jLabel12 = new JLabel();
        ridgeCurvSpinner = new JSpinner();
        jLabel13 = new JLabel();
        ridgeTrackAngleSpinner = new JSpinner();
        jPanel5 = new JPanel();
        acceptJButton = new JButton();

        // DISPOSE_ON_CLOSE means closing with the window button skips the Accept handler, but
        // spinner and automatic-sensitivity changes are already stored by their listeners; only
        // the final-check box is stored solely on Accept.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Neurite Tracing Configuration ");
        // With FlowLayout and each panel 280 pixels wide inside a 300-pixel frame, only one panel
        // fits per row, so the panels stack top to bottom in the order they are added.
        getContentPane().setLayout(new FlowLayout());

        jPanel1.setBorder(BorderFactory.createTitledBorder("Live Wire"));
        jPanel1.setPreferredSize(new Dimension(280, 95));

        jLabel1.setText("Live-Wire Gamma:");
        jLabel1.setPreferredSize(new Dimension(130, 20));
        jPanel1.add(jLabel1);

        // The model's initial value, 14.0, only fixes its type as Double; the stored preference
        // set just after replaces it.
        lw_gammaSpinner.setModel(new SpinnerNumberModel(14.0d, 0.0d, 20.0d, 1.0d));
        lw_gammaSpinner.setPreferredSize(new Dimension(55, 25));
        // The stored value is loaded before the listener is attached, so this setValue does not
        // trigger a write back to preferences.
        lw_gammaSpinner.setValue(prefs.getDouble(GAMMA,14.0d));
        lw_gammaSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                lw_gammaSpinnerStateChanged(evt);
            }
        });
        jPanel1.add(lw_gammaSpinner);

        jLabel2.setText("Live-Wire Smooth:");
        jLabel2.setPreferredSize(new Dimension(130, 20));
        jPanel1.add(jLabel2);

        // Integer model stepping by 2 from 9 yields odd values such as 7, 9, 11 up to 51, for
        // example 9 plus one step gives 11.
        lw_smoothSpinner.setModel(new SpinnerNumberModel(9, 1, 51, 2));
        lw_smoothSpinner.setPreferredSize(new Dimension(55, 25));
        lw_smoothSpinner.setValue(prefs.getInt(SMOOTH,9));
        lw_smoothSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                lw_smoothSpinnerStateChanged(evt);
            }
        });
        jPanel1.add(lw_smoothSpinner);

        getContentPane().add(jPanel1);

        jPanel2.setBorder(BorderFactory.createTitledBorder("Snake"));
        jPanel2.setPreferredSize(new Dimension(280, 155));

        jLabel3.setText("Elasticity energy:");
        jLabel3.setPreferredSize(new Dimension(130, 20));
        jPanel2.add(jLabel3);

        // This model holds Float values, so the handlers must cast getValue() to Float; casting to
        // Double would throw ClassCastException.
        E_elastSpinner.setModel(new SpinnerNumberModel(new Float(1), new Float(0), new Float(20), new Float(1)));
        E_elastSpinner.setPreferredSize(new Dimension(55, 25));
        // prefs.getFloat boxes to Float, matching the model's type so later casts in the handlers
        // stay valid.
        E_elastSpinner.setValue(prefs.getFloat(E_ELAST,1f));
        E_elastSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                E_elastSpinnerStateChanged(evt);
            }
        });
        jPanel2.add(E_elastSpinner);

        jLabel4.setText("Curvature energy:");
        jLabel4.setPreferredSize(new Dimension(130, 20));
        jPanel2.add(jLabel4);

        E_curvSpinner.setModel(new SpinnerNumberModel(new Float(3), new Float(0), new Float(20), new Float(1)));
        E_curvSpinner.setPreferredSize(new Dimension(55, 25));
        E_curvSpinner.setValue(prefs.getFloat(E_CURV,3f));
        E_curvSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                E_curvSpinnerStateChanged(evt);
            }
        });
        jPanel2.add(E_curvSpinner);

        jLabel5.setText("Image energy:");
        jLabel5.setPreferredSize(new Dimension(130, 20));
        jPanel2.add(jLabel5);

        E_imageSpinner.setModel(new SpinnerNumberModel(new Float(11), new Float(0), new Float(20), new Float(1)));
        E_imageSpinner.setPreferredSize(new Dimension(55, 25));
        E_imageSpinner.setValue(prefs.getFloat(E_IMAGE, 11f));
        E_imageSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                E_imageSpinnerStateChanged(evt);
            }
        });
        jPanel2.add(E_imageSpinner);

        jLabel6.setText("Search Window Size:");
        jLabel6.setPreferredSize(new Dimension(130, 20));
        jPanel2.add(jLabel6);

        // Same odd-value stepping as the smooth spinner: from 7 the arrows give 5, 9 and so on,
        // bounded by 3 and 51.
        snake_wsSpinner.setModel(new SpinnerNumberModel(7, 3, 51, 2));
        snake_wsSpinner.setPreferredSize(new Dimension(55, 25));
        snake_wsSpinner.setValue(prefs.getInt(SNAKE_WS, 7));
        snake_wsSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                snake_wsSpinnerStateChanged(evt);
            }
        });
        jPanel2.add(snake_wsSpinner);

        getContentPane().add(jPanel2);

        jPanel3.setBorder(BorderFactory.createTitledBorder("Descriptor"));
        jPanel3.setPreferredSize(new Dimension(280, 95));
        
        jLabel7.setText("Descriptor size:");
        jLabel7.setPreferredSize(new Dimension(130, 20));
        jPanel3.add(jLabel7);
        
        // Range 3 to 15 in steps of 2 from 5 gives odd sizes such as 3, 5, 7 through 15.
        descriptorSizeSpinner.setModel(new SpinnerNumberModel(5, 3, 15, 2));
        descriptorSizeSpinner.setPreferredSize(new Dimension(55, 25));
        descriptorSizeSpinner.setValue(prefs.getInt(DES_SIZE, 5));
        descriptorSizeSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                descriptorSizeSpinnerStateChanged(evt);
            }
        });
        jPanel3.add(descriptorSizeSpinner);

        jLabel8.setText("Search Window Size:");
        jLabel8.setPreferredSize(new Dimension(130, 20));
        jPanel3.add(jLabel8);

        // Starts at 21 and steps by 2 within 3 to 51, so arrow presses keep the window size odd.
        descriptor_wsSpinner.setModel(new SpinnerNumberModel(21, 3, 51, 2));
        descriptor_wsSpinner.setPreferredSize(new Dimension(55, 25));
        descriptor_wsSpinner.setValue(prefs.getInt(DES_WS, 21));
        descriptor_wsSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                descriptor_wsSpinnerStateChanged(evt);
            }
        });
        jPanel3.add(descriptor_wsSpinner);
        
        getContentPane().add(jPanel3);
        
        jPanel4.setBorder(BorderFactory.createTitledBorder("Ridge Tracking"));
        jPanel4.setPreferredSize(new Dimension(280, 230));
        
        // This panel uses absolute positions, so each add below passes explicit x, y, width and
        // height instead of relying on preferred sizes.
        jPanel4.setLayout(new AbsoluteLayout());
        
        finalCheckBox.setSelected(true);
        finalCheckBox.setText("Make final double check");
        // The stored flag overrides the setSelected(true) above; true is only the default when
        // nothing is stored. No listener is attached, so this box is written only by Accept.
        finalCheckBox.setSelected(prefs.getBoolean(FINAL_CHECK, true));
        jPanel4.add(finalCheckBox, new AbsoluteConstraints(30, 30, 220, 30));
        
        jLabel9.setText("Sensivity:");
        jLabel9.setPreferredSize(new Dimension(80, 20));
        jPanel4.add(jLabel9, new AbsoluteConstraints(30, 70, 110, 30));
        
        sensAutoCheckBox.setSelected(true);
        sensAutoCheckBox.setText("Automatic");
        // The stored flag replaces the earlier setSelected(true). The item listener is added
        // afterwards, so loading does not fire it.
        sensAutoCheckBox.setSelected(prefs.getBoolean(SENSIVITY, true));
        sensAutoCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                sensAutoCheckBoxItemStateChanged(evt);
            }
        });
        jPanel4.add(sensAutoCheckBox, new AbsoluteConstraints(140, 70, 134, 30));
        
        jLabel10.setText("Min. Value:");
        jLabel10.setPreferredSize(new Dimension(130, 20));
        jPanel4.add(jLabel10, new AbsoluteConstraints(30, 100, 110, 30));

        // Double model; the min and max spinners are enabled or disabled together according to the
        // automatic-sensitivity flag.
        sensMinSpinner.setModel(new SpinnerNumberModel(45d, 0d, 100d, 1d));
        sensMinSpinner.setEnabled(false);
        sensMinSpinner.setPreferredSize(new Dimension(55, 25));
        sensMinSpinner.setValue(prefs.getDouble(SENS_MIN, 45d));
        // Reads the same SENSIVITY flag as the check box, so when automatic is on the manual
        // limits are greyed out from the start. This repeats the rule enforced later in
        // sensAutoCheckBoxItemStateChanged.
        if(prefs.getBoolean(SENSIVITY, true))
            sensMinSpinner.setEnabled(false);
        else
            sensMinSpinner.setEnabled(true);
        sensMinSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                sensMinSpinnerStateChanged(evt);
            }
        });
        jPanel4.add(sensMinSpinner, new AbsoluteConstraints(140, 100, 90, 30));
        
        jLabel11.setText("Max. Value:");
        jLabel11.setPreferredSize(new Dimension(130, 20));
        jPanel4.add(jLabel11, new AbsoluteConstraints(30, 130, 110, 30));
        
        // The maximum defaults to the top of its own range, 100.
        sensMaxSpinner.setModel(new SpinnerNumberModel(100d, 0d, 100d, 1d));
        sensMaxSpinner.setEnabled(false);
        sensMaxSpinner.setPreferredSize(new Dimension(55, 25));
        sensMaxSpinner.setValue(prefs.getDouble(SENS_MAX, 100d));
        if(prefs.getBoolean(SENSIVITY,true) )
            sensMaxSpinner.setEnabled(false);
        else
            sensMaxSpinner.setEnabled(true);
        sensMaxSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                sensMaxSpinnerStateChanged(evt);
            }
        });
        jPanel4.add(sensMaxSpinner,new AbsoluteConstraints(140, 130, 90, 30));

        jLabel12.setText("Curvature:");
        jLabel12.setPreferredSize(new Dimension(130, 20));
        jPanel4.add(jLabel12, new AbsoluteConstraints(30, 160, 110, 30));

        // Double model from 0 to 10, so its handler stores with putDouble.
        ridgeCurvSpinner.setModel(new SpinnerNumberModel(8d, 0d, 10d, 1d));
        ridgeCurvSpinner.setPreferredSize(new Dimension(55, 25));
        ridgeCurvSpinner.setValue(prefs.getDouble(RIDGE_CURV, 8d));
        ridgeCurvSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                ridgeCurvSpinnerStateChanged(evt);
            }
        });
        jPanel4.add(ridgeCurvSpinner,new AbsoluteConstraints(140, 160, 90, 30));
        
        jLabel13.setText("Tracking Angle:");
        jLabel13.setPreferredSize(new Dimension(130, 20));
        jPanel4.add(jLabel13, new AbsoluteConstraints(30, 190, 110, 30));        
                
        // Integer model; angle values run 0 to 90 in whole steps and are stored with putInt.
        ridgeTrackAngleSpinner.setModel(new SpinnerNumberModel(20, 0, 90, 1));
        ridgeTrackAngleSpinner.setPreferredSize(new Dimension(55, 25));
        ridgeTrackAngleSpinner.setValue(prefs.getInt(RIDGE_ANGLE, 20));
        ridgeTrackAngleSpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                ridgeTrackAngleSpinnerStateChanged(evt);
            }
        });
        jPanel4.add(ridgeTrackAngleSpinner, new AbsoluteConstraints(140, 190, 90, 30));

        getContentPane().add(jPanel4);
        
        jPanel5.setPreferredSize(new Dimension(280, 35));
        jPanel5.setLayout(new AbsoluteLayout());

        acceptJButton.setText("Accept");
        acceptJButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                acceptJButtonActionPerformed(evt);
            }
        });
        // Width and height of -1 in AbsoluteConstraints make the button use its preferred size.
        jPanel5.add(acceptJButton, new AbsoluteConstraints(193, 5, -1, -1));

        getContentPane().add(jPanel5);

        // Centres the fixed 300 by 660 frame on the primary screen; on a 1920 by 1080 screen this
        // gives x = (1920 - 300) / 2 = 810 and y = (1080 - 660) / 2 = 210.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screenSize.width-300)/2,(screenSize.height-660)/2,300,660);
    }

    /**
     * Fires on every spinner change, including each arrow click, so the stored gamma always
     * matches the spinner without waiting for Accept.
     */
    private void lw_gammaSpinnerStateChanged(ChangeEvent evt) {
        prefs.putDouble(GAMMA, ((Double) lw_gammaSpinner.getValue()));
    }                       

    /**
     * The cast must match the model's Integer values; changing the model to Double would make it
     * throw.
     */
    private void lw_smoothSpinnerStateChanged(ChangeEvent evt) {
        prefs.putInt(SMOOTH, ((Integer) lw_smoothSpinner.getValue()));
    }                    
    /**
     * The Float from the model is widened to double and stored as a double. The loader reads it
     * back with getFloat, which parses the same stored text.
     */
    private void E_elastSpinnerStateChanged(ChangeEvent evt) {
        prefs.putDouble(E_ELAST, (Float) E_elastSpinner.getValue());
    }                  
    private void E_curvSpinnerStateChanged(ChangeEvent evt) {                                           
        prefs.putDouble(E_CURV, (Float) E_curvSpinner.getValue());
    }                                      

    private void E_imageSpinnerStateChanged(ChangeEvent evt) {                                            
        prefs.putDouble(E_IMAGE, (Float) E_imageSpinner.getValue());
    }                                                
    private void snake_wsSpinnerStateChanged(ChangeEvent evt) {                                             
        prefs.putInt(SNAKE_WS, ((Integer) snake_wsSpinner.getValue()));
    }                                            
    private void descriptorSizeSpinnerStateChanged(ChangeEvent evt) {
        prefs.putInt(DES_SIZE, ((Integer) descriptorSizeSpinner.getValue()));
    }                                                  
    private void descriptor_wsSpinnerStateChanged(ChangeEvent evt) {  
        prefs.putInt(DES_WS, ((Integer) descriptor_wsSpinner.getValue()));
    }                                                
    /**
     * Saved even though the spinner is disabled in automatic mode, because a disabled spinner
     * cannot change and so this only runs after the user turns automatic off.
     */
    private void sensMinSpinnerStateChanged(ChangeEvent evt) {
        prefs.putDouble(SENS_MIN, (Double) sensMinSpinner.getValue());
    }                                            
    private void sensMaxSpinnerStateChanged(ChangeEvent evt) {
        prefs.putDouble(SENS_MAX, (Double) sensMaxSpinner.getValue());
    }                                            
    private void ridgeCurvSpinnerStateChanged(ChangeEvent evt) {                                            
        prefs.putDouble(RIDGE_CURV, (Double) ridgeCurvSpinner.getValue());
    }                                              
    private void ridgeTrackAngleSpinnerStateChanged(ChangeEvent evt) {                                                   
        prefs.putInt(RIDGE_ANGLE, ((Integer) ridgeTrackAngleSpinner.getValue()));
    }                                                  
    /**
     * Keeps the rule that the manual limits are editable only when automatic sensitivity is off,
     * and stores the flag immediately. This is the only place the flag is written, since Accept
     * does not store it.
     */
    private void sensAutoCheckBoxItemStateChanged(ItemEvent evt) {
        if(sensAutoCheckBox.isSelected()){
            sensMinSpinner.setEnabled(false);
            sensMaxSpinner.setEnabled(false);
            prefs.putBoolean(SENSIVITY, true);
        }
        else{
            sensMinSpinner.setEnabled(true);
            sensMaxSpinner.setEnabled(true);
            prefs.putBoolean(SENSIVITY, false);
        }
    }
    /**
     * Writes every control's value once more in a single pass, including the final-check box,
     * which has no listener of its own. Values already stored by the listeners are simply
     * overwritten with the same numbers.
     */
    private void acceptJButtonActionPerformed(ActionEvent evt) {
        prefs.putBoolean(FINAL_CHECK, finalCheckBox.isSelected());
        
        prefs.putDouble(GAMMA, ((Double) lw_gammaSpinner.getValue()));
        prefs.putInt(SMOOTH, ((Integer) lw_smoothSpinner.getValue()));
        
        // As in the individual handlers, the Float values are widened and stored with putDouble.
        prefs.putDouble(E_ELAST, (Float) E_elastSpinner.getValue());
        prefs.putDouble(E_CURV, (Float) E_curvSpinner.getValue());
        prefs.putDouble(E_IMAGE, (Float) E_imageSpinner.getValue());
        prefs.putInt(SNAKE_WS, ((Integer) snake_wsSpinner.getValue()));
        
        prefs.putInt(DES_SIZE, ((Integer) descriptorSizeSpinner.getValue()));
        prefs.putInt(DES_WS, ((Integer) descriptor_wsSpinner.getValue()));
        
        prefs.putDouble(SENS_MIN, (Double) sensMinSpinner.getValue());
        prefs.putDouble(SENS_MAX, (Double) sensMaxSpinner.getValue());
        prefs.putDouble(RIDGE_CURV, (Double) ridgeCurvSpinner.getValue());
        prefs.putInt(RIDGE_ANGLE, ((Integer) ridgeTrackAngleSpinner.getValue()));
        
        // Releases the frame's native resources; the stored preferences stay, so a new frame
        // created later loads these values.
        this.dispose();
    }                                        
    
    // Variables declaration
    public JSpinner E_curvSpinner;
    /**
     * These spinners are public fields, so other classes can read or change the live values of a
     * particular frame directly rather than through preferences.
     */
    public JSpinner E_elastSpinner;
    public JSpinner E_imageSpinner;
    private JButton acceptJButton;
    public JSpinner descriptorSizeSpinner;
    public JSpinner descriptor_wsSpinner;
    private JCheckBox finalCheckBox;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    public JSpinner lw_gammaSpinner;
    public JSpinner lw_smoothSpinner;
    public JSpinner ridgeCurvSpinner;
    public JSpinner ridgeTrackAngleSpinner;
    public JCheckBox sensAutoCheckBox;
    public JSpinner sensMaxSpinner;
    /**
     * Public, so other classes can read a frame's controls. Each frame has its own, so a second
     * settings window leaves the first one's widgets as they are.
     */
    public JSpinner sensMinSpinner;
    public JSpinner snake_wsSpinner;
    
}
