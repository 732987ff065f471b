/*
 * Shows a small Swing window for editing one neurite's name, type and color. The constructor
 * copies the neurite's current values into fields and builds the form from them. The color button
 * changes only a swatch label. Accept reads the text field, the type list and the swatch back,
 * writes them onto the same Neurite object, asks the controller to refresh the given table row and
 * the stored-neurite display, then closes the window. Cancel and the window's close box dispose
 * the window without touching the neurite.
 */
package views;

import controllers.ZenviZaController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import zenviZa.Neurite;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Vista utilizada para editar los atributos de una neurita
 */
public class EditNeuriteDataView extends JFrame {

    /**
     * Working copies of the neurite's values: filled by the constructor to seed the form, then
     * overwritten from the form on Accept.
     */
    private String name;
    private String type;
    private Color color;
    private Neurite neurite;
    /**
     * Passed unchanged to the controller on Accept; no range check is made here.
     */
    private int row;// row in the table
    private JButton acceptButton;
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JButton colorButton;
    private JLabel colorLabel;
    private JLabel nameLabel;
    private JTextField nameTextField;
    private JPanel optionsPanel;
    private JComboBox typeComboBox;
    private JLabel typeLabel;

    /**
     * The neurite must be non-null, since its getters are called at once; the window is built here
     * but not made visible.
     */
    public EditNeuriteDataView(Neurite neurite, int row) {
        name = neurite.getName();
        type = neurite.getType();
        color = neurite.getColor();

        this.neurite = neurite;
        this.row = row;

        // This must run after name, type and color are set, because the text field, the type list
        // and the color swatch are filled from them.
        initComponents();
    }

    private void initComponents() {
        buttonPanel = new JPanel();
        cancelButton = new JButton();
        acceptButton = new JButton();
        optionsPanel = new JPanel();
        nameLabel = new JLabel();
        nameTextField = new JTextField();
        typeLabel = new JLabel();
        typeComboBox = new JComboBox<>();
        colorLabel = new JLabel();
        colorButton = new JButton();

        // Closing from the title bar disposes the window without calling the Accept handler, so it
        // acts like Cancel.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Edit Neurite Data");

        buttonPanel.setBorder(BorderFactory.createEtchedBorder());
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(cancelButton);

        acceptButton.setText("Accept");
        acceptButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                acceptButtonActionPerformed(evt);
            }
        });
        buttonPanel.add(acceptButton);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        optionsPanel.setBorder(BorderFactory.createEtchedBorder());

        nameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        nameLabel.setText("Name:");
        nameLabel.setPreferredSize(new Dimension(50, 20));

        nameTextField.setText(name);

        typeLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        typeLabel.setText("Type:");
        typeLabel.setPreferredSize(new Dimension(50, 20));

        typeComboBox.setModel(new DefaultComboBoxModel<>(
                new String[]{"Default", "Primary", "Secondary",
                    "Terciary", "Type 04", "Type 05", "Type 06",
                    "Type 07", "Type 08", "Dendrite", "Axon"}));
        // a type the list does not hold, as a new neurite's "no-type", is added so the list starts on it
        if (((DefaultComboBoxModel) typeComboBox.getModel()).getIndexOf(type) == -1) {
            typeComboBox.addItem(type);
        }
        // Selection is by equal string, so the neurite's type is preselected whether it came from
        // the fixed list or was just appended.
        typeComboBox.setSelectedItem(type);

        // The swatch's background is the only place the chosen color is kept until Accept reads it
        // back; opacity is needed because a JLabel does not paint its background otherwise.
        colorLabel.setBackground(color);
        colorLabel.setOpaque(true);
        colorLabel.setPreferredSize(new Dimension(50, 20));

        colorButton.setText("Color");
        colorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                colorButtonActionPerformed(evt);
            }
        });

        GroupLayout optionsPanelLayout = new GroupLayout(optionsPanel);
        optionsPanel.setLayout(optionsPanelLayout);
        // Two columns: the three labels share one right-aligned column, and the text field, type
        // list and color button share a second, with the list and button allowed to stretch to
        // that column's width.
        optionsPanelLayout.setHorizontalGroup(
                optionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(optionsPanelLayout.createSequentialGroup().addContainerGap().add(optionsPanelLayout.createParallelGroup(GroupLayout.TRAILING).add(optionsPanelLayout.createParallelGroup(GroupLayout.LEADING).add(typeLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(nameLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).add(colorLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(optionsPanelLayout.createParallelGroup(GroupLayout.LEADING, false).add(typeComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(colorButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).add(nameTextField)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        // Three rows after an 11-pixel top gap: name, type and color, each aligned on its
        // baseline.
        optionsPanelLayout.setVerticalGroup(
                optionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
                .add(optionsPanelLayout.createSequentialGroup().add(11, 11, 11).add(optionsPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(nameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(nameLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(optionsPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(typeLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).add(typeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.RELATED).add(optionsPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(colorButton).add(colorLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        getContentPane().add(optionsPanel, BorderLayout.CENTER);

        // Centers a fixed 212 by 185 window; on a 1920 by 1080 screen it lands at x = (1920 - 212)
        // / 2 = 854 and y = (1080 - 185) / 2 = 447.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screenSize.width - 212) / 2, (screenSize.height - 185) / 2, 212, 185);
    }

    private void colorButtonActionPerformed(ActionEvent evt) {
        // The chooser always opens on green, not on the swatch's current color.
        Color chosen = JColorChooser.showDialog(this, "Choose Neurite Color", Color.GREEN);
        // a cancelled dialog returns null; keep the current color then
        if (chosen != null) {
            color = chosen;
            colorLabel.setBackground(color);
        }
    }

    private void acceptButtonActionPerformed(ActionEvent evt) {
        // The name is not trimmed, so a name of only spaces passes the check below.
        name = nameTextField.getText();
        type = (String) typeComboBox.getSelectedItem();
        color = colorLabel.getBackground();

        // With an empty name nothing is written: a line goes to the console, the window stays open
        // and the neurite keeps its old values.
        if (!name.equals("")) {
            // Name, color and type must be set before the controller calls below so the refreshed
            // row and canvas show the new values.
            neurite.setName(name);
            neurite.setColor(color);
            neurite.setType(type);
            // The stored neurite is edited in place, so only its table row, given at construction,
            // and the canvas are refreshed; its path is unchanged and needs no ridge.
            ZenviZaController.getInstance().editAndUpdateTable(neurite, row);
            ZenviZaController.getInstance().displayStoredNeurites();
            // Hidden before disposal so the window leaves the screen even while the controller's
            // refresh has just run.
            this.setVisible(false);
            this.dispose();
        } else {
            System.out.println("not selected  items");
        }
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        // Discards any new swatch color, because the neurite is written only in the Accept
        // handler.
        this.dispose();
    }
}
