/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui.controls;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.model.exec.DBCException;

/**
 * A date and time field, edited as "yyyy-MM-dd HH:mm:ss" text.
 */
public class CustomTimeEditor {

    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final Text timeText;

    public CustomTimeEditor(Composite parent, int style, boolean isPanel, boolean isInline) {
        timeText = new Text(parent, style);
        timeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        timeText.setEditable((style & SWT.READ_ONLY) == 0);
    }

    public void setValue(Object value) throws DBCException {
        if (value != null && !(value instanceof Date)) {
            throw new DBCException("Not a date: " + value);
        }
        timeText.setText(value == null ? "" : format.format((Date) value));
    }

    public Date getValue() throws DBCException {
        try {
            return timeText.getText().isEmpty() ? null : format.parse(timeText.getText());
        } catch (ParseException e) {
            throw new DBCException("Bad date: " + timeText.getText(), e);
        }
    }
}
