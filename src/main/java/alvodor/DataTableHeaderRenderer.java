/*
 * Renders a table column header as a check box, ticked only when every cell in that column holds
 * Boolean true; any non-Boolean cell unticks it. The box is disabled when the table has no rows.
 * toggleSelection flips the single reused box and returns the new state, but the next render
 * recomputes the tick from the cells, so the flip lasts only if the caller updates the column
 * values.
 */
package alvodor;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableCellRenderer;

class DataTableHeaderRenderer extends DefaultTableCellRenderer {
    
    private JCheckBox checkBox = new JCheckBox();
    private boolean allSelected = false;
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        
        // With no rows the loop is skipped and allSelected stays true, though the box is then
        // disabled.
        allSelected = true;
        for(int i=0;i<table.getModel().getRowCount();++i){
            Object obj;
            if((obj = table.getValueAt(i, column)) instanceof Boolean){
                allSelected &= true == ((Boolean)obj).booleanValue();
            }else{
                allSelected = false;
                break;
            }
        }
        
        checkBox.setText((String)value);
        checkBox.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        checkBox.setBorderPainted(true);
        checkBox.setHorizontalTextPosition(SwingConstants.RIGHT);
        checkBox.setHorizontalAlignment(SwingConstants.LEFT);
        checkBox.setEnabled(table.getRowCount()>0);
        checkBox.setSelected(allSelected);
        return checkBox;
    }

    public final boolean toggleSelection() {
        allSelected = !checkBox.isSelected();
        checkBox.setSelected(allSelected);
        return allSelected;
    }
    
    
}
