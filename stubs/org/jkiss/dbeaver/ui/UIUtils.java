/* Stand-in for the host application's API: written from this plug-in's calls alone, not the host's code. */
package org.jkiss.dbeaver.ui;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.IWorkbenchPropertyPage;
import org.jkiss.dbeaver.model.runtime.DBRRunnableWithProgress;
import org.jkiss.dbeaver.model.runtime.DefaultProgressMonitor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's SWT helpers.
 */
public class UIUtils {

    public static void asyncExec(Runnable runnable) {
        Display display = Display.getDefault();
        if (!display.isDisposed()) {
            display.asyncExec(runnable);
        }
    }

    public static Label createControlLabel(Composite parent, String label) {
        Label control = new Label(parent, SWT.NONE);
        control.setText(label + ": ");
        control.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
        return control;
    }

    public static Composite createComposite(Composite parent, int columns) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(columns, false));
        composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return composite;
    }

    public static Composite createControlGroup(Composite parent, String label, int columns, int layoutStyle, int widthHint) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(label);
        GridData gd = new GridData(layoutStyle);
        if (widthHint > 0) {
            gd.widthHint = widthHint;
        }
        group.setLayoutData(gd);
        group.setLayout(new GridLayout(columns, false));
        return group;
    }

    public static Button createCheckbox(Composite parent, String label, boolean checked) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(label);
        button.setSelection(checked);
        return button;
    }

    public static Button createPushButton(Composite parent, String label, Image image, SelectionListener listener) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(label);
        button.setImage(image);
        if (listener != null) {
            button.addSelectionListener(listener);
        }
        return button;
    }

    public static Button createDialogButton(Composite parent, String label, SelectionListener listener) {
        Button button = createPushButton(parent, label, null, listener);
        button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        return button;
    }

    public static Combo createLabelCombo(Composite parent, String label, int style) {
        createControlLabel(parent, label);
        Combo combo = new Combo(parent, style);
        combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return combo;
    }

    public static Text createLabelText(Composite parent, String label, String value) {
        return createLabelText(parent, label, value, SWT.BORDER, new GridData(GridData.FILL_HORIZONTAL));
    }

    public static Text createLabelText(Composite parent, String label, String value, int style, Object layoutData) {
        createControlLabel(parent, label);
        Text text = new Text(parent, style);
        if (value != null) {
            text.setText(value);
        }
        text.setLayoutData(layoutData);
        return text;
    }

    public static Label createInfoLabel(Composite parent, String text) {
        Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return label;
    }

    public static void configureScrolledComposite(ScrolledComposite scrolled, Control content) {
        scrolled.setContent(content);
        scrolled.setExpandHorizontal(true);
        scrolled.setExpandVertical(true);
        scrolled.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * Sets the dialog font on the control and its children, and lays them out again.
     */
    public static void installAndUpdateMainFont(Control control) {
        control.setFont(JFaceResources.getDialogFont());
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                installAndUpdateMainFont(child);
            }
            composite.layout(true, true);
        }
    }

    public static boolean confirmAction(Shell shell, String title, String question) {
        return MessageDialog.openQuestion(shell, title, question);
    }

    /**
     * Shows a message dialog of the kind the SWT icon style names.
     */
    public static boolean showMessageBox(Shell shell, String title, String info, int messageType) {
        int kind = switch (messageType) {
            case SWT.ICON_ERROR -> MessageDialog.ERROR;
            case SWT.ICON_WARNING -> MessageDialog.WARNING;
            case SWT.ICON_QUESTION -> MessageDialog.QUESTION;
            default -> MessageDialog.INFORMATION;
        };
        boolean[] result = new boolean[1];
        Display.getDefault().syncExec(() -> result[0] = MessageDialog.open(kind, shell, title, info, SWT.NONE));
        return result[0];
    }

    /**
     * Runs the task under a progress dialog; its InvocationTargetException is passed on.
     */
    public static void runInProgressDialog(DBRRunnableWithProgress runnable) throws InvocationTargetException {
        try {
            new ProgressMonitorDialog(Display.getDefault().getActiveShell()).run(false, true,
                monitor -> runnable.run(new DefaultProgressMonitor(monitor)));
        } catch (InterruptedException e) {
            // canceled
        }
    }

    /**
     * Opens a preference dialog on the pages with these ids, found in the plug-ins' plugin.xml.
     */
    public static void showPreferencesFor(Shell shell, Object element, String[] pageIds) {
        PreferenceManager manager = new PreferenceManager();
        for (String pageId : pageIds) {
            Element pageElement = findPreferencePage(pageId);
            if (pageElement == null) {
                continue;
            }
            try {
                IPreferencePage page = (IPreferencePage) Class.forName(pageElement.getAttribute("class"), true, UIUtils.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
                page.setTitle(pageElement.getAttribute("name"));
                if (page instanceof IWorkbenchPreferencePage workbenchPage) {
                    // A page's init gets null here, whereas the Eclipse workbench passes itself to
                    // a preference page it creates.
                    workbenchPage.init(null);
                }
                if (element != null && page instanceof IWorkbenchPropertyPage propertyPage) {
                    propertyPage.setElement((IAdaptable) element);
                }
                manager.addToRoot(new PreferenceNode(pageId, page));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't create preference page " + pageId, e);
            }
        }
        PreferenceDialog dialog = new PreferenceDialog(shell, manager);
        if (pageIds.length > 0) {
            dialog.setSelectedNode(pageIds[0]);
        }
        dialog.open();
    }

    private static Element findPreferencePage(String pageId) {
        try {
            Enumeration<URL> pluginFiles = UIUtils.class.getClassLoader().getResources("plugin.xml");
            while (pluginFiles.hasMoreElements()) {
                try (InputStream in = pluginFiles.nextElement().openStream()) {
                    NodeList pages = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("page");
                    for (int i = 0; i < pages.getLength(); i++) {
                        Element page = (Element) pages.item(i);
                        Element extension = (Element) page.getParentNode();
                        if (pageId.equals(page.getAttribute("id")) && "org.eclipse.ui.preferencePages".equals(extension.getAttribute("point"))) {
                            return page;
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't read plugin.xml", e);
        }
        return null;
    }
}
