/*
 * Shows a modal login dialog that collects a switch IP, HTTP port, user name and password and runs
 * the resource push with them. The form starts with the HTTP port from the given PushModel. OK, or
 * Enter on the password field or on the OK button, calls doValidate. doValidate writes all four
 * values back into that same model and hands it to a new PushClient. Cancel, Escape, or closing
 * the window ends the whole JVM through System.exit, not just the dialog. Each outcome of the push
 * is reported through PushMessageDlg.
 */
package com.obroren.pm.respush;

import com.obroren.wtcommon.gui.AwtUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A Dialog that gets user Login information and call pushClient methods
 */
public class PushUserLoginDlg extends JDialog  implements ActionListener, PushConstants {

    /**
     * Shared by every label made through createLabel.
     */
    private static final Font labelFont = new Font("SansSerif", Font.PLAIN, 12);
    /**
     * Column width of the user and password fields, in characters; it does not limit input length.
     */
    private static final int MAX_LEN = 20; 
    
    /**
     * Static, so the offset carries across instances; each parentless dialog is placed 10 pixels
     * further right and down than the one before.
     */
    private static int lx = 0;
    private static int ly = 0;
    
    /**
     * Used only for placement; a null parent centres the dialog on screen instead.
     */
    private Component parent;
    
    private JLabel loginLabel;
    private JLabel switchIPLabel;
    private JLabel httpPortLabel;
    private JLabel userNameLabel;
    private JLabel pwdNameLabel;
    private JTextField switchIPField;
    private JTextField httpPortField;
    private JTextField userField;
    private JPasswordField pwdField;
    private JButton okButton;
    private JButton cancelButton;

    private PushClient        resourcePushClient = null;
    private PushModel         resourcePushModel = null;
  
    /**
     * Default Constructor 
     */
    public PushUserLoginDlg() {}

    
    /**
     * Constructs the user Login Dlg without a parent component
     * @param resourcePushModel - PushModel that stores data related to push process 
     */
    
    public PushUserLoginDlg(PushModel resourcePushModel) {
        this(null,resourcePushModel);
    }
    
    /**
     * Constructs the user Login Dlg
     * @param parent - Parent component
     * @param resourcePushModel - PushModel that stores data related to push process 
     *
     */
    
    public PushUserLoginDlg(Component parent,PushModel resourcePushModel) {
        // Modal: setVisible(true) in showDialog blocks the caller until the dialog is disposed.
        super(AwtUtil.getParentFrame(parent), true);
        this.resourcePushModel = resourcePushModel;
        this.setResizable(false);
        setTitle("Please Login");
        
        this.parent = parent;
        
        // Layout must be built and packed before placement, because setDialogLocation reads
        // getSize().
        initGUIComponents();
        setDialogLocation();
    }
    
    /**
     * Builds the GUI using swing API.
     */
    
    private void initGUIComponents() {

        Container container = this.getContentPane();
        container.setLayout(new GridBagLayout());

        JPanel loginPanel = new JPanel(new GridBagLayout());

        Insets l_insets = new Insets(0, 6, 6, 0);
        Insets r_insets = new Insets(0, 6, 6, 12);
        // Spans all four grid columns, with a 30-pixel bottom gap before the input rows.
        loginPanel.add(loginLabel = createLabel("Please enter Switch IP address,user name and password.", SwingConstants.LEFT), 
            AwtUtil.getGBConstraints(0, 0, 1.0, 1.0, 4, 1, new Insets(0, 6, 30, 0),
                                         true, true));

        // Row 1 holds two label/field pairs: IP in columns 0–1 and port in columns 2–3.
        loginPanel.add(switchIPLabel = createLabel("Switch IP", SwingConstants.LEFT), 
              AwtUtil.getGBConstraints(0,1,0.0,0.0,1,1,l_insets,true,true));
        
        loginPanel.add(switchIPField = new JTextField(14),
              AwtUtil.getGBConstraints(1,1,0.0,0.0,1,1,r_insets,GridBagConstraints.WEST,
                                       false,true));
        
        switchIPLabel.setLabelFor(switchIPField);
        switchIPField.setBackground(Color.white);
   
        // Http Port
        loginPanel.add(httpPortLabel = createLabel("HTTP Port", SwingConstants.LEFT), 
              AwtUtil.getGBConstraints(2,1,0.0,0.0,1,1,l_insets,true,true));
        
        loginPanel.add(httpPortField = new JTextField(5),
              AwtUtil.getGBConstraints(3,1,1.0,1.0,1,1,r_insets,GridBagConstraints.WEST,
                                       true,true));
        // Pre-fills the port from the model, so the model must not be null here.
        httpPortField.setText(String.valueOf(resourcePushModel.getHttpPort()));
        httpPortLabel.setLabelFor(httpPortField);
        httpPortField.setBackground(Color.white);
        
        loginPanel.add(userNameLabel = createLabel("User Name", SwingConstants.LEFT),
              AwtUtil.getGBConstraints(0, 2,1.0,1.0, 1, 1, l_insets, true, true));

        // Spans three columns so its right edge lines up with the port field in column 3.
        loginPanel.add(userField = new JTextField(MAX_LEN),AwtUtil.getGBConstraints(1, 2,1.0,1.0, 3, 1, r_insets,
                        GridBagConstraints.WEST, true, true));
        userNameLabel.setLabelFor(userField);
        userField.setBackground(Color.white);
  
        loginPanel.add(pwdNameLabel = createLabel("Password", SwingConstants.LEFT),
              AwtUtil.getGBConstraints(0, 3, 1.0, 1.0, 1, 1, l_insets, true, true));
        
        loginPanel.add(pwdField = new JPasswordField(MAX_LEN),
              AwtUtil.getGBConstraints(1, 3, 1.0, 1.0, 3, 1, r_insets,
                                       GridBagConstraints.WEST, true, true));
        pwdNameLabel.setLabelFor(pwdField);
        pwdField.setBackground(Color.white);
        // The password field is one of three components that route key releases to
        // handleKeyReleaseEvent; the other two are the OK and Cancel buttons.
        pwdField.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    handleKeyReleaseEvent(e);
                }
            });
         
        // Buttons
        JPanel buttonPanel = new JPanel(new GridLayout(1, 4, 5, 5));
        okButton = new JButton("OK");
        okButton.addActionListener(this);
        okButton.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    handleKeyReleaseEvent(e);
                }
            });
        
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(this);
        cancelButton.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    handleKeyReleaseEvent(e);
                }
            });
        
        // Blank cells in slots 0 and 3 of the 1x4 grid keep OK and Cancel in the middle two
        // quarters of the row.
        buttonPanel.add(new JLabel(""));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(new JLabel(""));

        JPanel msgPanel = new JPanel(new GridBagLayout());
        // A blank 16x16 label reserves empty space below the buttons.
        JLabel bl = new JLabel(" ", SwingConstants.LEFT);
        bl.setPreferredSize(new Dimension(16,16));
        msgPanel.add(bl,
              AwtUtil.getGBConstraints(0,0,1.0,1.0,1,1,new Insets(0,0,20,0),false,true));
        
        // The form panel takes grid rows 0–3, so the buttons sit in row 4 and the spacer in row 5.
        container.add(loginPanel,
                      AwtUtil.getGBConstraints(0, 0, 1.0, 1.0, 1, 4, new Insets(12, 12, 12, 12),
                                               true, true));

        container.add(buttonPanel,
                      AwtUtil.getGBConstraints(0, 4, 0.5, 0.5, 1, 1, new Insets(0, 20, 12, 20),
                                               true, true));

        container.add(msgPanel,
                      AwtUtil.getGBConstraints(0, 5, 1.0, 1.0, 1, 1, new Insets(0, 12, 0, 12),
                                               true, true));
        Dimension prefSz = this.getPreferredSize();
        // Clamps each dimension to 50..800 wide and 50..500 high; for example a preferred width of
        // 900 becomes 800.
        this.setSize(Math.max(Math.min(prefSz.width,800), 50),
                     Math.max(Math.min(prefSz.height,500), 50));
        this.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    PushUserLoginDlg.this.dispose();
                    System.exit(0);
                }
            });

        // Resizes the dialog to the preferred sizes of its components.
        pack();
    }

  
    /**
     * Handles the KeyRelease events such as ESC and ENTER
     * @param keyEvent - KeyEvent
     */
    public void handleKeyReleaseEvent(KeyEvent keyEvent) {

        // Only the password field and the two buttons send events here.
        Object source = keyEvent.getSource();
        char keyChar = keyEvent.getKeyChar();
        // Escape from any of those three exits the application.
        if (keyChar == KeyEvent.VK_ESCAPE) {
            dispose();
            System.exit(0);
        } else if (keyChar == KeyEvent.VK_ENTER) {

            if (source == cancelButton) {
                dispose();
                System.exit(0);

            } else if (source == okButton) {
                // doClick fires actionPerformed, which then calls doValidate.
                okButton.doClick();
            } else if (source == pwdField) {
                doValidate();
            }
        }
    }

   
    /**
     * Stores the entered values in the push model and calls the doPushProcess method in PushClient
     */  
    
    public void doValidate(){
        
        int errorFlag=0;
        
        try {
            // user login
            resourcePushClient = new PushClient();
            // The model is updated before the push, so it holds the typed values even when the
            // push fails.
            resourcePushModel.setSwitchIP(switchIPField.getText());
            resourcePushModel.setUserName(userField.getText());
            resourcePushModel.setPassword(pwdField.getText());
            // A non-numeric port throws NumberFormatException, which lands in the generic catch
            // below and shows the "verify your entries" message.
            resourcePushModel.setHttpPort(Integer.parseInt(httpPortField.getText()));
            
            // Each attempt uses a fresh PushClient.
            resourcePushClient.doPushProcess(resourcePushModel);
            
            // Push success
            dispose();
            // Success passes 0 to PushMessageDlg; every failure path passes 1.
            new PushMessageDlg("Localized Resources are Uploaded Successfully ", 0);
            
        } catch (LoginFailedException ex) {
            // Login failure is the only case that keeps the dialog open, so the user can correct
            // the entries and try again. The message dialog is parented to this one.
            new PushMessageDlg(this,ex.getMessage(),1);
        } catch (LocalizedResourceException ex) {
            // Any other failure closes the dialog first and shows a parentless message.
            dispose();
            new PushMessageDlg(ex.getMessage(),1);
        } catch (PushFailedException ex) {
            dispose();
            new PushMessageDlg(ex.getMessage(),1);
        } catch(Exception ex){
            dispose();
            new PushMessageDlg("Push process is not able to upload resources, Please verify your entries",1);
        }
        
    }
    
    
    /**
     * Sets the location of the Dlg
     */
    
    private void setDialogLocation() {
        if (parent != null) {
            setLocationRelativeTo(parent);
        } else{
            // With no parent, the dialog is centred on the screen and then shifted by (lx, ly).
            // The offsets wrap modulo the dialog size: for a 400-pixel-wide dialog, lx goes 0, 10,
            // …, 390, then back to 0.
            Dimension sz = getSize();
            Dimension psz = getToolkit().getScreenSize();
            // The offset is captured before it is advanced, so the first dialog is exactly
            // centred.
            Point ploc = new Point(lx,ly);
            lx = (lx+10) % sz.width;
            ly = (ly+10) % sz.height;
            setLocation(ploc.x+(psz.width/2 - sz.width/2),
                        ploc.y+(psz.height/2 - sz.height/2));
        }
    }

    /**
     * Listener to handle events 
     * Calls doValidate method once clicked on OK
     * Exits application on clicking Cancel
     */
    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();
        if (src == okButton) {
            doValidate();
        } else if (src == cancelButton) {
            dispose();
            System.exit(0);
        }
    }
    
    /**
     * Sets the visibility of Dlg to true
     * @return true
     */
   
    public boolean showDialog() { 
        // Blocks here until the modal dialog is disposed; the result is true however it closed.
        setVisible(true);
        return true;
    }  

    
    /**
     * Creates the label
     * @param text - Label text
     * @param option - horizontal alignment of the label
     */
    
    private JLabel createLabel(String text, int option) {
        JLabel label;
        
        label = new JLabel(text,option);
        label.setFont(labelFont);

        return label;
    }

}
