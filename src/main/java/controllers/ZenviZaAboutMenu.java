/*
 * Builds a Swing menu titled About that holds one item; choosing that item shows an about view.
 */
package controllers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import views.ZenviZaAboutView;

public class ZenviZaAboutMenu extends JMenu{
    
    private JMenuItem aboutMenuItem;
    
    public ZenviZaAboutMenu(){
        initComponents();
    }
    
    private void initComponents(){
        aboutMenuItem = new JMenuItem();
        setText("About");
        setToolTipText("Shoy info about this plug-in");

        aboutMenuItem.setText("About this plug-in");
        // The anonymous listener only forwards the event, so the click behaviour lives in
        // aboutMenuItemActionPerformed.
        aboutMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        add(aboutMenuItem);
    }
    
    private void aboutMenuItemActionPerformed(ActionEvent evt){
        // A new view object is made on every click rather than reusing one.
        new ZenviZaAboutView().setVisible(true);
    }
}
