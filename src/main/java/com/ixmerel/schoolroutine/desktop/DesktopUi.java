/*
 * Builds the shared Swing pieces of the desktop workspace: stacked and wrapping panels, labelled
 * form rows, styled buttons and tables, and modal confirm, save and error dialogs. Editable text
 * components get an undo history stored as a client property, and that history is cleared whenever
 * a table reuses its editor for another cell. All dialogs follow one path: the content is wrapped
 * in a scroll pane, Escape is bound to dispose, showFitted sizes the window and clamps it to the
 * usable screen area, shows it modally, and restoreFocus then returns focus to the previous owner.
 * The save dialog commits pending spinner, formatted-field and table-cell edits before running the
 * caller's action, and any exception is shown through error while the dialog stays open.
 */
package com.ixmerel.schoolroutine.desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

/** Small Swing components shared by the desktop workspace. */
public final class DesktopUi {
    /**
     * Shared palette: TEAL fills primary buttons, INK colours titles and MUTED colours notes.
     */
    public static final Color TEAL = new Color(19, 125, 112);
    public static final Color INK = new Color(29, 52, 49);
    public static final Color BG = new Color(242, 246, 245);
    public static final Color MUTED = new Color(88, 111, 105);

    private DesktopUi() {}

    /**
     * A plain FlowLayout reports a single-row preferred size, so wrapped buttons would be clipped
     * inside a BoxLayout column; this layout instead reports the height of every wrapped row.
     */
    private static final class WrapFlow extends FlowLayout {
        WrapFlow() { super(LEFT, 8, 5); }

        @Override public Dimension preferredLayoutSize(Container container) {
            int containerWidth = container.getWidth();
            // Before the first layout the container's width is zero, so the parent's width is
            // used; if that is also unknown, the single-row FlowLayout size is returned.
            if (containerWidth <= 0 && container.getParent() != null) containerWidth = container.getParent().getWidth();
            if (containerWidth <= 0) return super.preferredLayoutSize(container);
            Insets insets = container.getInsets();
            // The available width excludes the insets and the horizontal gap FlowLayout leaves at
            // both edges, and is kept at least 1 so a tiny container still gives a positive bound.
            int available = Math.max(1, containerWidth - insets.left - insets.right - 2 * getHgap());
            int width = 0; int height = 0; int rowWidth = 0; int rowHeight = 0;
            for (Component component : container.getComponents()) {
                if (!component.isVisible()) continue;
                Dimension size = component.getPreferredSize();
                // A new row starts only when the current row is non-empty, so a component wider
                // than the available width still gets a row of its own. Example: with 200
                // available and widths 120 then 90, 120+8+90=218 exceeds 200, so the 90 wraps and
                // height grows by the first row's height plus 5.
                if (rowWidth > 0 && rowWidth + getHgap() + size.width > available) {
                    width = Math.max(width, rowWidth); height += rowHeight + getVgap();
                    rowWidth = 0; rowHeight = 0;
                }
                rowWidth += (rowWidth == 0 ? 0 : getHgap()) + size.width;
                rowHeight = Math.max(rowHeight, size.height);
            }
            // The last row is added only here, because the loop closes a row only when it wraps.
            return new Dimension(Math.max(width, rowWidth) + insets.left + insets.right + 2 * getHgap(),
                    height + rowHeight + insets.top + insets.bottom + 2 * getVgap());
        }
    }

    /**
     * Gives every editable text component in the tree a 200-step undo history
     * bound to Ctrl+Z, Ctrl+Y and Ctrl+Shift+Z.
     */
    public static void installTextUndo(Component component) {
        // The client property marks components already wired, so repeated calls from field, input
        // and prepareEditor never add a second listener or key binding. Non-editable text is
        // skipped, but its children are still visited.
        if (component instanceof JTextComponent text && text.isEditable()
                && text.getClientProperty("schoolroutine.textUndo") == null) {
            UndoManager history = new UndoManager();
            history.setLimit(200);
            text.putClientProperty("schoolroutine.textUndo", history);
            text.getDocument().addUndoableEditListener(history);
            // When the document is replaced, the history moves to the new document and the old
            // edits are dropped, since they refer to the old document's content.
            text.addPropertyChangeListener("document", e -> {
                if (e.getOldValue() instanceof Document old) old.removeUndoableEditListener(history);
                history.discardAllEdits();
                text.getDocument().addUndoableEditListener(history);
            });
            bindTextHistory(text, history, "control Z", false);
            bindTextHistory(text, history, "control Y", true);
            bindTextHistory(text, history, "control shift Z", true);
        }
        // The recursion covers every container, including text components, so a whole form can be
        // passed in at once.
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) installTextUndo(child);
        }
    }

    /**
     * Both redo strokes map to the same action key, so the second binding only replaces the action
     * with an identical one.
     */
    private static void bindTextHistory(JTextComponent field, UndoManager history,
                                        String keyStroke, boolean redo) {
        String actionKey = "schoolroutine.text." + (redo ? "redo" : "undo");
        field.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(keyStroke), actionKey);
        field.getActionMap().put(actionKey, new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) {
                // Checked when the key is pressed, because the field may become read-only or
                // disabled after the binding is installed.
                if (!field.isEditable() || !field.isEnabled()) return;
                // UndoManager throws when nothing is left to undo or redo, so the key does nothing
                // at either end of the history.
                if (redo ? history.canRedo() : history.canUndo()) {
                    if (redo) history.redo(); else history.undo();
                }
            }
        });
    }

    /**
     * Clears the histories but keeps the listeners, so Ctrl+Z cannot bring back text from a
     * previously edited cell.
     */
    private static void resetTextUndo(Component component) {
        if (component instanceof JTextComponent text
                && text.getClientProperty("schoolroutine.textUndo") instanceof UndoManager history) {
            history.discardAllEdits();
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) resetTextUndo(child);
        }
    }

    /**
     * BoxLayout places children by their alignmentX, and mixed values would shift them sideways,
     * so every added JComponent is forced to left alignment.
     */
    public static JPanel column() {
        JPanel panel = new JPanel() {
            @Override protected void addImpl(Component component, Object constraints, int index) {
                if (component instanceof JComponent child) child.setAlignmentX(Component.LEFT_ALIGNMENT);
                super.addImpl(component, constraints, index);
            }
        };
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        return panel;
    }

    /**
     * The maximum height is pinned to the preferred height, so a column stretches the row only
     * horizontally.
     */
    public static JPanel row(Component... components) {
        JPanel panel = new JPanel(new WrapFlow()) {
            @Override public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        panel.setOpaque(false);
        for (Component component : components) panel.add(component);
        return panel;
    }

    public static JLabel title(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 25f));
        label.setForeground(INK);
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        label.setBorder(new EmptyBorder(6, 0, 12, 0));
        return label;
    }

    /**
     * Read-only wrapped text whose maximum height is pinned like row, so extra vertical space in a
     * column is never spread into it.
     */
    public static JTextArea note(String text) {
        JTextArea area = new JTextArea(text) {
            @Override public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        area.setEditable(false); area.setLineWrap(true); area.setWrapStyleWord(true);
        area.setOpaque(false); area.setForeground(MUTED);
        area.setFont(new Font(Font.DIALOG, Font.PLAIN, 14));
        area.setBorder(new EmptyBorder(5, 0, 10, 0));
        return area;
    }

    public static JButton button(String text, Runnable action) {
        JButton button = new JButton(text);
        button.setMargin(new Insets(8, 13, 8, 13));
        button.addActionListener(e -> action.run());
        return button;
    }

    /**
     * The background colour shows only because the button is opaque; with border painting off, the
     * fill is the button's whole look.
     */
    public static JButton primary(String text, Runnable action) {
        JButton button = button(text, action);
        button.setBackground(TEAL); button.setForeground(Color.WHITE);
        button.setOpaque(true); button.setBorderPainted(false);
        return button;
    }

    /**
     * A grid filled two cells at a time by field, with its height pinned to the preferred height
     * like row.
     */
    public static JPanel form() {
        JPanel panel = new JPanel(new GridBagLayout()) {
            @Override public Dimension getMaximumSize() {
                return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
            }
        };
        panel.setOpaque(false);
        return panel;
    }

    /**
     * Each call appends one label and input pair, and the grid row is the child count divided by
     * 2, which holds only while the panel contains pairs added here. Example: after three calls
     * the panel has 6 children, so the fourth pair goes on row 3.
     */
    public static void field(JPanel panel, String label, Component component) {
        installTextUndo(component);
        if (component instanceof JSpinner) {
            JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            wrapper.setOpaque(false);
            // Spinners keep a fixed width inside a left-aligned wrapper
            // instead of stretching across the whole column.
            component.setPreferredSize(new Dimension(120, Math.max(28, component.getPreferredSize().height)));
            wrapper.add(component);
            component = wrapper;
        }
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridy = panel.getComponentCount() / 2;
        // Labels are anchored top-left so they line up with the first line of taller inputs.
        labelConstraints.gridx = 0; labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        labelConstraints.insets = new Insets(6, 0, 6, 14);
        panel.add(new JLabel(label), labelConstraints);
        GridBagConstraints inputConstraints = new GridBagConstraints();
        // Only the input column has weight, so extra width goes to the inputs and the labels keep
        // their preferred width.
        inputConstraints.gridy = labelConstraints.gridy; inputConstraints.gridx = 1; inputConstraints.weightx = 1;
        inputConstraints.anchor = GridBagConstraints.NORTHWEST;
        inputConstraints.fill = GridBagConstraints.HORIZONTAL; inputConstraints.insets = new Insets(3, 0, 3, 0);
        panel.add(component, inputConstraints);
    }

    /**
     * Removes the scroll pane's frame and sets a 22-pixel vertical unit increment.
     */
    public static JScrollPane scroll(Component component) {
        JScrollPane result = new JScrollPane(component);
        result.setBorder(BorderFactory.createEmptyBorder());
        result.getVerticalScrollBar().setUnitIncrement(22);
        return result;
    }

    /**
     * Centres header text, cell renderers and cell editors; editors also get an undo history that
     * is cleared each time editing starts.
     */
    public static class CenteredTable extends JTable {
        public CenteredTable(TableModel model) {
            super(model);
            // The existing header renderer is captured and wrapped, so its appearance is kept and
            // only the alignment of each returned component changes.
            TableCellRenderer renderer = getTableHeader().getDefaultRenderer();
            getTableHeader().setDefaultRenderer((table, value, selected, focused, row, column) -> {
                Component component = renderer.getTableCellRendererComponent(
                        table, value, selected, focused, row, column);
                centre(component);
                return component;
            });
        }

        /**
         * Only labels, buttons and text fields are aligned, and other components are returned
         * unchanged; a text field is centred horizontally only, because JTextField has no vertical
         * alignment setter.
         */
        private void centre(Component component) {
            if (component instanceof JLabel label) {
                label.setHorizontalAlignment(SwingConstants.CENTER);
                label.setVerticalAlignment(SwingConstants.CENTER);
            } else if (component instanceof AbstractButton button) {
                button.setHorizontalAlignment(SwingConstants.CENTER);
                button.setVerticalAlignment(SwingConstants.CENTER);
            } else if (component instanceof JTextField text) {
                text.setHorizontalAlignment(SwingConstants.CENTER);
            }
        }

        /**
         * Renderer components are shared across cells, so the alignment is applied again on every
         * render.
         */
        @Override public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
            Component component = super.prepareRenderer(renderer, row, column);
            centre(component);
            return component;
        }

        /**
         * Editor components are reused from cell to cell: installing the history does nothing
         * after the first time, and resetting it afterwards clears edits left from the previous
         * cell.
         */
        @Override public Component prepareEditor(TableCellEditor editor, int row, int column) {
            Component component = super.prepareEditor(editor, row, column);
            installTextUndo(component);
            resetTextUndo(component);
            centre(component);
            return component;
        }
    }

    /**
     * A read-only table whose column class is the class of the first non-null value in that
     * column, so the row sorter and the default renderers treat, for example, an Integer column as
     * numbers. Example: a column holding null, 5 reports Integer; an empty or all-null column
     * reports Object.
     */
    public static JTable table(String[] names, Object[][] rows) {
        JTable table = new CenteredTable(new DefaultTableModel(rows, names) {
            @Override public boolean isCellEditable(int row, int column) { return false; }
            @Override public Class<?> getColumnClass(int column) {
                for (int row = 0; row < getRowCount(); row++) {
                    Object value = getValueAt(row, column);
                    if (value != null) return value.getClass();
                }
                return Object.class;
            }
        });
        style(table);
        return table;
    }

    /**
     * Installs a row sorter, so view rows differ from model rows after sorting; selectedRow
     * converts between them.
     */
    public static void style(JTable table) {
        table.setRowHeight(30); table.setFillsViewportHeight(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoCreateRowSorter(true);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setFont(table.getFont().deriveFont(Font.BOLD));
        table.setShowVerticalLines(false);
    }

    /**
     * Returns true only when Continue is pressed; Cancel, Escape or closing the window leave
     * false. The array holds the result for the lambda, and it is read after showFitted returns,
     * which happens only once the modal dialog is disposed.
     */
    public static boolean confirm(Component parent, String title, String message) {
        Window owner = parent instanceof Window w ? w :
                parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        JDialog dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JTextArea text = new JTextArea(message);
        text.setEditable(false); text.setLineWrap(true); text.setWrapStyleWord(true);
        text.setFont(new Font(Font.DIALOG, Font.PLAIN, 14));
        // A fixed 560-pixel width with an unbounded height makes the next getPreferredSize report
        // the wrapped text height, which is then used to size the dialog.
        text.setOpaque(false); text.setSize(560, Short.MAX_VALUE);
        JPanel content = new JPanel(new BorderLayout(10, 12));
        content.setBorder(new EmptyBorder(18, 20, 12, 20));
        content.add(scroll(text), BorderLayout.CENTER);
        final boolean[] result = {false};
        JButton ok = primary("Continue", () -> { result[0] = true; dialog.dispose(); });
        content.add(actions(ok, button("Cancel", dialog::dispose)), BorderLayout.SOUTH);
        dialog.setContentPane(content); dialog.getRootPane().setDefaultButton(ok);
        escapeCloses(dialog);
        // The height is the text height plus 140, clamped to 210–480. Example: a 50-pixel text
        // gives 210, and a 500-pixel text gives 480 with the rest scrolling.
        showFitted(dialog, parent, 640, Math.max(210, Math.min(480,
                text.getPreferredSize().height + 140)));
        return result[0];
    }

    private static JPanel actions(Component... components) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 6));
        for (Component component : components) panel.add(component);
        return panel;
    }

    /**
     * A save action may throw any exception; the dialog then shows it through error and stays
     * open.
     */
    public interface Save { void run() throws Exception; }

    /**
     * Without a context, or when the context is not yet on a screen, the default environment's
     * maximum window bounds are used.
     */
    private static Rectangle usableArea(Component context) {
        GraphicsConfiguration graphics = context == null ? null : context.getGraphicsConfiguration();
        if (graphics == null) return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        Rectangle visible = new Rectangle(graphics.getBounds());
        Insets taskbars = Toolkit.getDefaultToolkit().getScreenInsets(graphics);
        // Bounds of the context's screen minus taskbars and other system insets.
        visible.x += taskbars.left;
        visible.y += taskbars.top;
        visible.width -= taskbars.left + taskbars.right;
        visible.height -= taskbars.top + taskbars.bottom;
        return visible;
    }

    /**
     * Uses preferred while it is showing, otherwise dialogContext. When the target is itself a
     * window, its most recent focus owner or its traversal policy's default component is focused
     * instead, so that a component rather than the bare window receives keyboard focus.
     */
    public static void restoreFocus(Component preferred, Component dialogContext) {
        Component target = preferred != null && preferred.isShowing() ? preferred : dialogContext;
        if (target == null || !target.isShowing()) return;
        Window host = target instanceof Window w ? w : SwingUtilities.getWindowAncestor(target);
        if (host == null || !host.isShowing()) return;
        if (target == host) {
            Component remembered = host.getMostRecentFocusOwner();
            if (remembered == null || remembered == host || !remembered.isShowing()) {
                FocusTraversalPolicy policy = host.getFocusTraversalPolicy();
                remembered = policy == null ? null : policy.getDefaultComponent(host);
            }
            if (remembered != null && remembered.isShowing()) target = remembered;
        }
        final Component finalTarget = target;
        // Deferred; another modal dialog that is still showing keeps the focus.
        SwingUtilities.invokeLater(() -> {
            Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
            if (active instanceof Dialog dialog && dialog != host
                    && dialog.isModal() && dialog.isShowing()) return;
            // Checked again because the component may have been hidden before the deferred call
            // runs.
            if (finalTarget.isShowing()) {
                host.toFront();
                finalTarget.requestFocus();
            }
        });
    }

    /** Commits Swing deferred-input widgets before their model is validated. */
    public static void commitInputs(Component component) throws Exception {
        // A cell editor that refuses to stop (for example on an invalid value) aborts the whole
        // commit, and error shows the message.
        if (component instanceof JTable table && table.isEditing()
                && !table.getCellEditor().stopCellEditing()) {
            throw new IllegalArgumentException("Finish editing the current table cell.");
        }
        // commitEdit throws a ParseException on unparsable text; the early return keeps the
        // spinner's inner editor field from being committed a second time.
        if (component instanceof JSpinner spinner) {
            spinner.commitEdit();
            return;
        }
        if (component instanceof JFormattedTextField field) field.commitEdit();
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) commitInputs(child);
        }
    }

    /**
     * The focus owner is captured before showing, because setVisible on these modal dialogs blocks
     * until the dialog is disposed; focus is then restored afterwards.
     */
    private static void showFitted(JDialog dialog, Component dialogContext, int desiredWidth, int desiredHeight) {
        Component previousFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        Rectangle visible = usableArea(dialogContext);
        int margin = 12;
        // A 12-pixel margin is kept on each side; the limit stays at least 1 on very small
        // screens.
        int maxWidth = Math.max(1, visible.width - 2 * margin);
        int maxHeight = Math.max(1, visible.height - 2 * margin);
        dialog.setSize(Math.min(desiredWidth, maxWidth), Math.min(desiredHeight, maxHeight));
        // The minimum size is 360×180 unless the usable area is smaller.
        dialog.setMinimumSize(new Dimension(Math.min(360, maxWidth), Math.min(180, maxHeight)));
        dialog.setLocationRelativeTo(dialogContext);
        // After centring on the context, the position is clamped so the dialog stays inside the
        // usable area with the margin. Example: visible x 0, width 1366, a 640-wide dialog placed
        // at x 1000 moves to min(1000, 1366-640-12) = 714.
        int x = Math.max(visible.x + margin, Math.min(dialog.getX(),
                visible.x + visible.width - dialog.getWidth() - margin));
        int y = Math.max(visible.y + margin, Math.min(dialog.getY(),
                visible.y + visible.height - dialog.getHeight() - margin));
        dialog.setLocation(x, y);
        dialog.setVisible(true);
        restoreFocus(previousFocus, dialogContext);
    }

    /**
     * A focused text component's own key map is checked before the window-level map and may
     * consume Escape itself, so each text field is bound directly; only fields present at the time
     * of the call are covered.
     */
    private static void cancelDialogFields(Container parent, JDialog dialog) {
        for (Component child : parent.getComponents()) {
            if (child instanceof JTextComponent field) {
                field.getInputMap(JComponent.WHEN_FOCUSED)
                        .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "schoolroutine.cancelDialog");
                field.getActionMap().put("schoolroutine.cancelDialog", new AbstractAction() {
                    @Override public void actionPerformed(ActionEvent event) { dialog.dispose(); }
                });
            }
            if (child instanceof Container nested) cancelDialogFields(nested, dialog);
        }
    }

    private static void escapeCloses(JDialog dialog) {
        // Escape is bound on every text descendant as well as on the root pane.
        cancelDialogFields(dialog.getContentPane(), dialog);
        dialog.getRootPane().registerKeyboardAction(event -> dialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * The default "Save" label also enables the Ctrl+S and Ctrl+Enter shortcuts.
     */
    public static void dialog(JFrame owner, String title, JComponent content, Save save) {
        dialog(owner, title, content, "Save", save);
    }

    /** Retains the generic dialog chrome while allowing non-save workflows. */
    public static void dialog(JFrame owner, String title, JComponent content, String actionText, Save save) {
        JDialog dialog = new JDialog(owner, title, true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(new EmptyBorder(16, 18, 12, 18));
        panel.add(scroll(content), BorderLayout.CENTER);
        // The dialog is disposed only after both the commit and the save succeed; on failure it
        // stays open with the entered values.
        JButton saveButton = primary(actionText, () -> {
            try {
                commitInputs(content);
                save.run();
                dialog.dispose();
            } catch (Exception e) { error(dialog, e); }
        });
        panel.add(actions(saveButton, button("Cancel", dialog::dispose)), BorderLayout.SOUTH);
        dialog.setContentPane(panel);
        dialog.getRootPane().setDefaultButton(saveButton);
        // Shortcuts are added only when the label is exactly "Save"; doClick sends the keyboard
        // path through the same commit, save and error sequence as a click.
        if ("Save".equals(actionText)) {
            for (String keyStroke : new String[] {"control S", "control ENTER"}) {
                dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                        .put(KeyStroke.getKeyStroke(keyStroke), "saveDialog");
                dialog.getRootPane().getActionMap().put("saveDialog", new AbstractAction() {
                    @Override public void actionPerformed(ActionEvent event) { saveButton.doClick(); }
                });
            }
        }
        escapeCloses(dialog);
        // The width is the content width plus 70, clamped to 560–1000, and the height is the
        // content height plus 130, clamped to 240–780. Example: 400×300 content gives 560×430.
        showFitted(dialog, owner,
                Math.min(1000, Math.max(560, content.getPreferredSize().width + 70)),
                Math.min(780, Math.max(240, content.getPreferredSize().height + 130)));
    }

    /**
     * A null message falls back to the exception's toString. Rows are the message length divided
     * by 70, plus 1, clamped to 3–18. Example: 500 characters give 8 rows, and a null message
     * counts as 60 characters, giving 3. Focus is captured first because the message dialog
     * blocks.
     */
    public static void error(Component parent, Throwable error) {
        Component previousFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        String message = error.getMessage();
        JTextArea text = note(message == null ? error.toString() : message);
        text.setColumns(65);
        text.setRows(Math.min(18, Math.max(3, (message == null ? 60 : message.length()) / 70 + 1)));
        JOptionPane.showMessageDialog(parent, scroll(text), "Please check",
                JOptionPane.ERROR_MESSAGE);
        restoreFocus(previousFocus, parent);
    }

    /**
     * Whitespace is trimmed; unparsable, null and out-of-range input all raise the same message.
     * Example: "  7 " with a range of 1–10 returns 7, and "11" throws "label: enter 1–10.".
     */
    public static int integer(String text, int min, int max, String label) {
        try {
            int value = Integer.parseInt(text.trim());
            if (value >= min && value <= max) return value;
        } catch (Exception ignored) {}
        throw new IllegalArgumentException(label + ": enter " + min + "–" + max + '.');
    }

    /**
     * A 28-column text field showing the value's string form, with undo already installed.
     */
    public static JTextField input(Object value) {
        JTextField field = new JTextField(String.valueOf(value), 28);
        installTextUndo(field);
        return field;
    }

    /**
     * Returns the trimmed text, which must be 1 to 120 characters long.
     */
    public static String required(JTextField field, String label) {
        String text = field.getText().trim();
        if (text.isEmpty() || text.length() > 120)
            throw new IllegalArgumentException(label + " needs 1–120 characters.");
        return text;
    }

    /**
     * Converts the view row to a model row because the auto-created row sorter can reorder the
     * view; throws when nothing is selected.
     */
    public static int selectedRow(JTable table) {
        int row = table.getSelectedRow();
        if (row < 0) throw new IllegalArgumentException("Select a row first.");
        return table.convertRowIndexToModel(row);
    }

    /**
     * Turns a list of row arrays into the two-dimensional array that table expects.
     */
    public static Object[][] rows(List<Object[]> values) {
        return values.toArray(new Object[0][]);
    }
}
