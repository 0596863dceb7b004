/*
 * A Swing dialog where the user enters a MAC address as text and chooses OK or Cancel, with the
 * result kept in accepted. Callers may prefill the field with setEditMac, then call showDialog,
 * and when it returns true call readMac to parse the text into bytes.
 */
package alvodor;

import java.awt.Dialog;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class CMacFilterDialog extends JDialog {

    private byte[] macBytes;
    /**
     * Only OK with a twelve-character entry sets this to true; Cancel and closing the window leave
     * it false.
     */
    boolean accepted;
    private JButton cancelButton;
    private JButton okButton;
    private JLabel macLabel;
    JTextField macField;

    /** Creates new form CMacFilterDialog */
    public CMacFilterDialog(Dialog parent, boolean modal) {
        super(parent, modal);
        macBytes=new byte[6]; // init to all 0
        accepted=false;
        macLabel = new JLabel();
        macField = new JTextField();
        okButton = new JButton();
        cancelButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("MAC Filter:");
        // With no layout manager, every component is placed by its own setBounds pixel
        // coordinates.
        getContentPane().setLayout(null);

        macLabel.setText("MAC:");
        getContentPane().add(macLabel);
        macLabel.setBounds(10, 20, 50, 20);

        getContentPane().add(macField);
        macField.setBounds(70, 20, 180, 20);

        okButton.setText("OK");
        okButton.setMargin(new Insets(2, 4, 2, 4));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Only the length is checked here; a wrong length shows the message and keeps the
                // dialog open.
                if (macField.getText().length()!=12) {
                    CTools.showMessageDialog(CMacFilterDialog.this, "Invalid MAC address. Please try again.", "Message", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                accepted=true;
                dispose();
            }
        });
        getContentPane().add(okButton);
        okButton.setBounds(70, 60, 80, 23);

        cancelButton.setText("Cancel");
        cancelButton.setMargin(new Insets(2, 4, 2, 4));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                accepted=false;
                dispose();
            }
        });
        getContentPane().add(cancelButton);
        cancelButton.setBounds(160, 60, 80, 23);

        pack();
        // Overrides the packed size with a fixed 280 by 130 size; setLocationRelativeTo below then
        // moves it relative to the parent.
        setBounds(0, 0, 280, 130);
        setTitle(ResourceManager.getInstance().getString("MAC Filter"));
        macLabel.setText(ResourceManager.getInstance().getString("MAC"));


        macField.setDocument(new DocumentSizeFilter(12,3));

        getRootPane().setDefaultButton(okButton);
        setLocationRelativeTo(parent);

        CTools.setDefaultButtons(getRootPane(),okButton,cancelButton);
    }

    /** Initializes the member variables with the data provided.
     */
    void setEditMac(byte[] mac) {
        // Exactly six bytes are copied, so mac needs at least six elements or arraycopy throws.
        System.arraycopy(mac,0,macBytes,0,6);
        macField.setText(CTools.convertMac2String2(mac));
    }

    /** Parses the text field into the provided array and stores a copy in the member variable.
     */
    final void readMac(byte[] mac) {
        // The caller supplies mac, which needs at least six elements; it is filled first, then
        // copied into macBytes.
        CTools.convertString2Mac2(macField.getText(),mac);
        System.arraycopy(mac,0,macBytes,0,6);
    }


    /** Shows the dialog; returns <code>true</code> if it was accepted. */
    final boolean showDialog()
    {
        // For a modal dialog this blocks until a button handler disposes it, so accepted already
        // holds the choice.
        setVisible(true);
        return accepted;
    }
}
