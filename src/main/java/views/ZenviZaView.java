/*
 * Builds the main window of a neurite tracing tool around an ImageJ image. The constructor sets
 * the system look and feel, stores the image, then calls initComponents, which creates a toolbar,
 * a settings panel and a data table with a row of frame navigation controls, and places the window
 * in the centre of the screen. Most widgets are kept in protected or package-private fields so
 * that other code can attach behaviour to them. Only a few listeners are wired here: the
 * manual/automatic toggle switches which navigation buttons are enabled, and the two thickness
 * spinners correct each other so min never exceeds max. The table uses an inner five-column model
 * whose Color column is drawn by an inner renderer.
 */
package views;

import ij.ImagePlus;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * View Class of NeuriteTracer
 * MVC patron
 *
 */
public class ZenviZaView extends JFrame {

    /**
     * Image passed to the constructor; being final, it cannot be replaced once the frame exists.
     */
    private final ImagePlus imp;

    /**
     * The look and feel is set before initComponents runs so the widgets created there take on the
     * system appearance; the order matters because widgets built earlier would keep the old look.
     */
    public ZenviZaView(ImagePlus imp) {

        // If the system look and feel cannot be applied, the stack trace is printed and
        // construction continues with the default look rather than failing.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.imp = imp;

        // All widget fields stay null until this call returns, so nothing may touch them earlier.
        initComponents();

    }

    /**
     * Creates every widget first, then configures each panel in the order it appears on screen,
     * lays the panels out with GroupLayout, installs the menu bar, and finally sizes and centres
     * the frame.
     */
    private void initComponents() {

        drawButtonGroup = new javax.swing.ButtonGroup();
        toolsPanel = new javax.swing.JPanel();
        ridgeButton = new javax.swing.JButton();
        jSeparator3 = new javax.swing.JToolBar.Separator();
        manautoToggleButton = new javax.swing.JToggleButton();
        livewireToggleButton = new javax.swing.JToggleButton();
        editDrawingsToggleButton = new javax.swing.JToggleButton();
        dummyToggleButton = new javax.swing.JToggleButton();
        jSeparator2 = new javax.swing.JToolBar.Separator();
        editDataButton = new javax.swing.JButton();
        deleteNeuriteButton = new javax.swing.JButton();
        jSeparator5 = new javax.swing.JToolBar.Separator();
        toExcelButton = new javax.swing.JButton();
        configurationJButton = new javax.swing.JButton();
        settingsPanel = new javax.swing.JPanel();
        minScaleLabel = new javax.swing.JLabel();
        minScaleSpinner = new javax.swing.JSpinner();
        maxScaleLabel = new javax.swing.JLabel();
        maxScaleSpinner = new javax.swing.JSpinner();
        jSeparator1 = new javax.swing.JSeparator();
        jSeparator4 = new javax.swing.JSeparator();
        showSegImageCheckBox = new javax.swing.JCheckBox();
        tracingsLabel = new javax.swing.JLabel();
        tracingsSpinner = new javax.swing.JSpinner();
        stepLiveWireCheckBox = new javax.swing.JCheckBox();
        dataPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        dataTable = new javax.swing.JTable();
        jPanel1 = new javax.swing.JPanel();
        prevGroupSpinner = new javax.swing.JSpinner();
        prevStackImageButton = new javax.swing.JButton();
        prevImageButton = new javax.swing.JButton();
        manPrevButton = new javax.swing.JButton();
        manNextButton = new javax.swing.JButton();
        nextImageButton = new javax.swing.JButton();
        nextStackImageButton = new javax.swing.JButton();
        nextGroupSpinner = new javax.swing.JSpinner();
        stopButton = new javax.swing.JButton();
        menuBar = new javax.swing.JMenuBar();
        // Both menus are built from classes in the controllers package and stored in JMenu fields,
        // so those classes must be JMenu subclasses.
        tracingsMenu = new controllers.ZenviZaTracingsMenu();
        aboutMenu = new controllers.ZenviZaAboutMenu();

        // Closing disposes only this frame. The fixed size set at the end of this method is kept
        // because the frame cannot be resized.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Automatic Neurite Tracer");
        setResizable(false);

        toolsPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        toolsPanel.setPreferredSize(new java.awt.Dimension(700, 56));
        // A left-aligned FlowLayout places the buttons left to right in the order they are added
        // below; the vertical separators split them into groups.
        toolsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        ridgeButton.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        ridgeButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/system-run.png")));
        ridgeButton.setText("Segment");
        ridgeButton.setToolTipText("Compute eigendecomposition");
        ridgeButton.setPreferredSize(new java.awt.Dimension(135, 40));
        toolsPanel.add(ridgeButton);

        jSeparator3.setOrientation(javax.swing.SwingConstants.VERTICAL);
        jSeparator3.setPreferredSize(new java.awt.Dimension(4, 30));
        toolsPanel.add(jSeparator3);

        manautoToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/stock_macro-insert-breakpoint.png")));
        manautoToggleButton.setToolTipText("Automatic o manual segmentation");
        // Each click runs manautoToggleButtonActionPerformed, which flips between automatic and
        // manual navigation.
        manautoToggleButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                manautoToggleButtonActionPerformed(evt);
            }
        });
        toolsPanel.add(manautoToggleButton);

        // Draw Neurite, Edit Tracings and the dummy button share one ButtonGroup, so at most one
        // of them is selected. A ButtonGroup has no way to clear every button by clicking, so
        // selecting the hidden dummy member is what leaves both visible tools unselected.
        drawButtonGroup.add(livewireToggleButton);
        livewireToggleButton.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        livewireToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/stock_draw-freeform-line-24.png")));
        livewireToggleButton.setMnemonic('T');
        livewireToggleButton.setText("Draw Neurite");
        livewireToggleButton.setPreferredSize(new java.awt.Dimension(135, 40));
        toolsPanel.add(livewireToggleButton);

        drawButtonGroup.add(editDrawingsToggleButton);
        editDrawingsToggleButton.setFont(new java.awt.Font("Bitstream Vera Sans", 0, 11));
        editDrawingsToggleButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/stock_node-move.png")));
        editDrawingsToggleButton.setText("Edit Tracings");
        editDrawingsToggleButton.setToolTipText("Edit neurite tracings");
        editDrawingsToggleButton.setPreferredSize(new java.awt.Dimension(135, 40));
        toolsPanel.add(editDrawingsToggleButton);

        drawButtonGroup.add(dummyToggleButton);
        // A zero preferred size means the dummy takes no visible space in the FlowLayout but still
        // belongs to the group.
        dummyToggleButton.setPreferredSize(new java.awt.Dimension(0, 0));
        dummyToggleButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dummyToggleButtonActionPerformed(evt);
            }
        });
        toolsPanel.add(dummyToggleButton);

        jSeparator2.setOrientation(javax.swing.SwingConstants.VERTICAL);
        jSeparator2.setPreferredSize(new java.awt.Dimension(4, 30));
        toolsPanel.add(jSeparator2);

        editDataButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/stock_text-double-click-to-edit.png")));
        editDataButton.setToolTipText("Edit neurite data ");
        editDataButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        editDataButton.setPreferredSize(new java.awt.Dimension(40, 40));
        editDataButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        toolsPanel.add(editDataButton);

        deleteNeuriteButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/edit-delete.png")));
        deleteNeuriteButton.setToolTipText("Delete neurite from data table");
        deleteNeuriteButton.setPreferredSize(new java.awt.Dimension(40, 40));
        toolsPanel.add(deleteNeuriteButton);

        jSeparator5.setOrientation(javax.swing.SwingConstants.VERTICAL);
        jSeparator5.setPreferredSize(new java.awt.Dimension(4, 30));
        toolsPanel.add(jSeparator5);

        toExcelButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/x-office-spreadsheet.png")));
        toExcelButton.setToolTipText("Export neurite data table to spreadsheet");
        toExcelButton.setPreferredSize(new java.awt.Dimension(40, 40));
        toolsPanel.add(toExcelButton);

        configurationJButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/preferences-system.png")));
        configurationJButton.setToolTipText("Open tracings algorithm options");
        configurationJButton.setPreferredSize(new java.awt.Dimension(40, 40));
        toolsPanel.add(configurationJButton);

        settingsPanel.setPreferredSize(new java.awt.Dimension(210, 300));

        minScaleLabel.setText("Min. Thickness:");

        // Thickness starts at 2, cannot go below 1 and has no upper bound; the max spinner below
        // uses the same limits.
        minScaleSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(2), Integer.valueOf(1), null, Integer.valueOf(1)));
        // Each thickness spinner's listener can change the other spinner; see
        // minScaleSpinnerStateChanged and maxScaleSpinnerStateChanged.
        minScaleSpinner.addChangeListener(new javax.swing.event.ChangeListener() {

            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                minScaleSpinnerStateChanged(evt);
            }
        });

        maxScaleLabel.setText("Max. Thickness:");

        maxScaleSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(2), Integer.valueOf(1), null, Integer.valueOf(1)));
        maxScaleSpinner.addChangeListener(new javax.swing.event.ChangeListener() {

            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                maxScaleSpinnerStateChanged(evt);
            }
        });

        showSegImageCheckBox.setText("Show segmented image");
        showSegImageCheckBox.setToolTipText("Show segmented image afeter segment");
        showSegImageCheckBox.setFocusable(false);

        tracingsLabel.setText("Tracings width:");

        // Tracing width starts at 1 and is limited to the range 1 to 10 in steps of 1.
        tracingsSpinner.setModel(new javax.swing.SpinnerNumberModel(1, 1, 10, 1));

        // Detailed tracking is on by default.
        stepLiveWireCheckBox.setSelected(true);
        stepLiveWireCheckBox.setText("Detailed tracking");

        // The labels sit in a right-aligned column beside a column of spinners, the two separators
        // are 156 px wide, and the two check boxes are grouped beneath.
        org.jdesktop.layout.GroupLayout settingsPanelLayout = new org.jdesktop.layout.GroupLayout(settingsPanel);
        settingsPanel.setLayout(settingsPanelLayout);
        settingsPanelLayout.setHorizontalGroup(
                settingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(settingsPanelLayout.createSequentialGroup().add(settingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(settingsPanelLayout.createSequentialGroup().add(20, 20, 20).add(settingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING).add(maxScaleLabel).add(minScaleLabel)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(settingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING, false).add(maxScaleSpinner).add(minScaleSpinner, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE))).add(settingsPanelLayout.createSequentialGroup().addContainerGap().add(jSeparator1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 156, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).add(settingsPanelLayout.createSequentialGroup().addContainerGap().add(tracingsLabel).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(tracingsSpinner, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 51, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).add(settingsPanelLayout.createSequentialGroup().addContainerGap().add(jSeparator4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 156, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))).addContainerGap(29, Short.MAX_VALUE)).add(2, settingsPanelLayout.createSequentialGroup().addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(settingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(showSegImageCheckBox).add(stepLiveWireCheckBox)).addContainerGap()));
        // From top to bottom: min row, max row, a separator, the tracing width row, a second
        // separator, an 18 px gap, the two check boxes and a 52 px bottom gap.
        settingsPanelLayout.setVerticalGroup(
                settingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(2, settingsPanelLayout.createSequentialGroup().add(settingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(minScaleSpinner).add(minScaleLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 20, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(settingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(maxScaleSpinner).add(maxScaleLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 20, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jSeparator1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(7, 7, 7).add(settingsPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE).add(tracingsSpinner, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(tracingsLabel)).add(6, 6, 6).add(jSeparator4, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 10, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(18, 18, 18).add(showSegImageCheckBox).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(stepLiveWireCheckBox).add(52, 52, 52)));

        dataPanel.setPreferredSize(new java.awt.Dimension(250, 252));

        // The renderer is registered for Color.class, and DataTableModel reports Color for its
        // last column, so that column is drawn as colour swatches instead of as text.
        dataTable.setModel(new DataTableModel());
        dataTable.setGridColor(new java.awt.Color(204, 204, 204));
        dataTable.setName("dataTable");
        dataTable.setDefaultRenderer(Color.class, new ColorRenderer(true));
        jScrollPane1.setViewportView(dataTable);

        // Navigation row: items are centred with 5 px horizontal gaps and no vertical gap.
        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 5, 0));

        // The frame interval spinners start at 2, cannot go below 2 and have no upper bound.
        prevGroupSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(2), Integer.valueOf(2), null, Integer.valueOf(1)));
        prevGroupSpinner.setPreferredSize(new java.awt.Dimension(50, 28));
        jPanel1.add(prevGroupSpinner);

        prevStackImageButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/go-first.png")));
        prevStackImageButton.setToolTipText("backward automatic tracings in a interval of frames");
        prevStackImageButton.setPreferredSize(new java.awt.Dimension(40, 40));
        jPanel1.add(prevStackImageButton);

        prevImageButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/go-previous.png")));
        prevImageButton.setPreferredSize(new java.awt.Dimension(40, 40));
        jPanel1.add(prevImageButton);

        manPrevButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/stock_left-with-subpoints.png")));
        manPrevButton.setToolTipText("Put previous image ready for semiautomatic tracing");
        // The manual step buttons start disabled to match automatic being true at start;
        // manautoToggleButtonActionPerformed enables them in manual mode.
        manPrevButton.setEnabled(false);
        manPrevButton.setPreferredSize(new java.awt.Dimension(40, 40));
        jPanel1.add(manPrevButton);

        manNextButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/stock_right-with-subpoints.png")));
        manNextButton.setToolTipText("Put next image ready for semiautomatic tracing");
        manNextButton.setEnabled(false);
        manNextButton.setPreferredSize(new java.awt.Dimension(40, 40));
        jPanel1.add(manNextButton);

        nextImageButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/go-next.png")));
        nextImageButton.setPreferredSize(new java.awt.Dimension(40, 40));
        jPanel1.add(nextImageButton);

        nextStackImageButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/go-last.png")));
        nextStackImageButton.setToolTipText("forward automatic tracings in a interval of frames");
        nextStackImageButton.setPreferredSize(new java.awt.Dimension(40, 40));
        jPanel1.add(nextStackImageButton);

        nextGroupSpinner.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(2), Integer.valueOf(2), null, Integer.valueOf(1)));
        nextGroupSpinner.setToolTipText("number of frames for forward automatic tracing");
        nextGroupSpinner.setPreferredSize(new java.awt.Dimension(50, 28));
        jPanel1.add(nextGroupSpinner);

        stopButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/views/icons/process-stop.png")));
        stopButton.setToolTipText("Stops automatc tracings");
        stopButton.setPreferredSize(new java.awt.Dimension(40, 40));
        jPanel1.add(stopButton);

        // The table's scroll pane keeps a fixed height of 254 px and spans the panel width; the
        // navigation row takes the space beneath it.
        org.jdesktop.layout.GroupLayout dataPanelLayout = new org.jdesktop.layout.GroupLayout(dataPanel);
        dataPanel.setLayout(dataPanelLayout);
        dataPanelLayout.setHorizontalGroup(
                dataPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 510, Short.MAX_VALUE).add(dataPanelLayout.createSequentialGroup().add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 490, Short.MAX_VALUE).addContainerGap()));
        dataPanelLayout.setVerticalGroup(
                dataPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(dataPanelLayout.createSequentialGroup().add(jScrollPane1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 254, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        menuBar.add(tracingsMenu);

        menuBar.add(aboutMenu);

        setJMenuBar(menuBar);

        // The toolbar spans the top; beneath it the 210 px settings panel and the 510 px data
        // panel sit side by side.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().addContainerGap().add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().add(settingsPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 210, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(dataPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 510, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).add(toolsPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 720, Short.MAX_VALUE)).addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(layout.createSequentialGroup().add(toolsPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(dataPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 302, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE).add(settingsPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 253, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)).addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        // Centres the fixed 735 x 420 frame; on a 1920 x 1080 screen, for example, x = (1920 -
        // 735) / 2 = 592 and y = (1080 - 420) / 2 = 330.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screenSize.width - 735) / 2, (screenSize.height - 420) / 2, 735, 420);
    }

    /**
     * Current navigation mode, true for automatic. It starts true to match which buttons are
     * enabled at start, and only manautoToggleButtonActionPerformed changes it.
     */
    boolean automatic = true;
    javax.swing.JMenu aboutMenu;
    /**
     * Protected fields are reachable from subclasses and from the views package; many of these
     * widgets get no listener in this class.
     */
    protected javax.swing.JButton configurationJButton;
    javax.swing.JPanel dataPanel;
    protected javax.swing.JTable dataTable;
    protected javax.swing.JButton deleteNeuriteButton;
    protected javax.swing.ButtonGroup drawButtonGroup;
    protected javax.swing.JToggleButton dummyToggleButton;
    protected javax.swing.JButton editDataButton;
    protected javax.swing.JToggleButton editDrawingsToggleButton;
    javax.swing.JPanel jPanel1;
    javax.swing.JScrollPane jScrollPane1;
    javax.swing.JSeparator jSeparator1;
    javax.swing.JToolBar.Separator jSeparator2;
    javax.swing.JToolBar.Separator jSeparator3;
    javax.swing.JSeparator jSeparator4;
    javax.swing.JToolBar.Separator jSeparator5;
    protected javax.swing.JToggleButton livewireToggleButton;
    protected javax.swing.JButton manNextButton;
    protected javax.swing.JButton manPrevButton;
    javax.swing.JToggleButton manautoToggleButton;
    javax.swing.JLabel maxScaleLabel;
    protected javax.swing.JSpinner maxScaleSpinner;
    javax.swing.JMenuBar menuBar;
    javax.swing.JLabel minScaleLabel;
    protected javax.swing.JSpinner minScaleSpinner;
    protected javax.swing.JSpinner nextGroupSpinner;
    protected javax.swing.JButton nextImageButton;
    protected javax.swing.JButton nextStackImageButton;
    protected javax.swing.JSpinner prevGroupSpinner;
    protected javax.swing.JButton prevImageButton;
    protected javax.swing.JButton prevStackImageButton;
    protected javax.swing.JButton ridgeButton;
    javax.swing.JPanel settingsPanel;
    protected javax.swing.JCheckBox showSegImageCheckBox;
    protected javax.swing.JCheckBox stepLiveWireCheckBox;
    protected javax.swing.JButton stopButton;
    protected javax.swing.JButton toExcelButton;
    javax.swing.JPanel toolsPanel;
    javax.swing.JLabel tracingsLabel;
    protected javax.swing.JMenu tracingsMenu;
    protected javax.swing.JSpinner tracingsSpinner;

    /**
     * Each click swaps two sets of buttons. Leaving automatic mode enables the manual
     * previous/next buttons and disables the four automatic navigation buttons. The next click
     * reverses this, so the enabled sets always match the automatic flag.
     */
    private void manautoToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {

        if (automatic) {

            manNextButton.setEnabled(true);
            manPrevButton.setEnabled(true);
            nextImageButton.setEnabled(false);
            prevImageButton.setEnabled(false);
            nextStackImageButton.setEnabled(false);
            prevStackImageButton.setEnabled(false);

            automatic = false;

        } else {

            manNextButton.setEnabled(false);
            manPrevButton.setEnabled(false);
            nextImageButton.setEnabled(true);
            prevImageButton.setEnabled(true);
            nextStackImageButton.setEnabled(true);
            prevStackImageButton.setEnabled(true);

            automatic = true;

        }

    }

    /**
     * If min is raised above max, max is pulled up to the same value. For example, min 4 with max
     * 3 sets max to 4. That change fires the max listener, which then sees 4 <= 4 and does
     * nothing, so the two listeners do not loop.
     */
    private void minScaleSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {

        int minScale = (Integer) minScaleSpinner.getValue();
        int maxScale = (Integer) maxScaleSpinner.getValue();

        if (minScale > maxScale) {

            maxScaleSpinner.setValue(minScaleSpinner.getValue());

        }

    }

    /**
     * Works the same way in the other direction: lowering max below min pulls min down to match.
     * For example, max 2 with min 3 sets min to 2, and the min listener then finds 2 <= 2 and
     * stops.
     */
    private void maxScaleSpinnerStateChanged(javax.swing.event.ChangeEvent evt) {

        int minScale = (Integer) minScaleSpinner.getValue();
        int maxScale = (Integer) maxScaleSpinner.getValue();

        if (minScale > maxScale) {

            minScaleSpinner.setValue(maxScaleSpinner.getValue());

        }
    }

    /**
     * Handler for the hidden group member; it does nothing, so selecting the dummy only clears the
     * other drawing tools.
     */
    private void dummyToggleButtonActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * A single JLabel instance draws every Color cell. Each call reconfigures it for that cell and
     * returns it, so its state comes from the most recent call.
     */
    class ColorRenderer extends JLabel implements TableCellRenderer {

        /**
         * Both borders are built the first time they are needed and then reused; each takes the
         * table colour read at that moment.
         */
        Border unselectedBorder = null;
        Border selectedBorder = null;
        boolean isBordered = true;

        public ColorRenderer(boolean isBordered) {

            this.isBordered = isBordered;
            setOpaque(true); //MUST do this for background to show up.

        }

        /**
         * Expects the cell value to be a Color, because it is cast and its components are read for
         * the tooltip. The label's background shows the colour as a swatch.
         */
        public Component getTableCellRendererComponent(JTable table, Object color, boolean isSelected, boolean hasFocus, int row, int column) {

            Color newColor = (Color) color;
            setBackground(newColor);

            if (isBordered) {

                if (isSelected) {
                    if (selectedBorder == null) {
                        // A 2 px top and bottom and 5 px left and right matte border in the
                        // table's selection colour frames the swatch, so selection stays visible
                        // without changing the swatch colour.
                        selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5,
                                table.getSelectionBackground());
                    }
                    setBorder(selectedBorder);
                } else {
                    if (unselectedBorder == null) {
                        // Unselected cells get the same border widths in the table background
                        // colour, so the swatch looks inset by the same amount either way.
                        unselectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5,
                                table.getBackground());
                    }
                    setBorder(unselectedBorder);
                }
            }

            // For example, Color(255, 0, 0) gives the tooltip "RGB value: 255, 0, 0".
            setToolTipText("RGB value: " + newColor.getRed() + ", "
                    + newColor.getGreen() + ", "
                    + newColor.getBlue());
            return this;

        }
    }

    /**
     * Table model with five fixed columns that starts with no rows; the column order is Name,
     * Type, Frame, Length, Color.
     */
    class DataTableModel extends DefaultTableModel {

        /**
         * Column classes by index, matching the header order. Double for Length and Color for the
         * last column make the table choose renderers by type, which is how ColorRenderer is
         * picked.
         */
        Class[] types = new Class[]{
            java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.Double.class, java.awt.Color.class
        };
        /**
         * Editability by column index: only the Color column is editable.
         */
        boolean[] canEdit = new boolean[]{
            false, false, false, false, true
        };

        public DataTableModel() {

            super(new Object[][]{}, new String[]{
                        "Name", "Type", "Frame", "Length", "Color"
                    });

        }

        /**
         * Answers from the types array; an index outside 0 to 4 throws
         * ArrayIndexOutOfBoundsException.
         */
        public Class getColumnClass(int columnIndex) {

            return types[columnIndex];

        }

        /**
         * The row index is ignored, so editability depends only on the column and is the same for
         * every row.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {

            return canEdit[columnIndex];

        }

    }

}
