/*
 * Provides a Swing editor over a DraftSession for the school routine. The grid is a JTable whose
 * rows are classes or teachers and whose columns are day/period slots. A one-column table on the
 * left names the rows, and a horizontal parking list holds cards taken off the grid. Every edit
 * (drag and drop, keyboard command, context menu or move dialog) calls a DraftSession mutator and
 * then changed(). changed() writes the draft JSON to the owner's draft file, then refresh()
 * rebuilds the tray, the conflict set and the status line. The rows and slots lists are the shared
 * index maps that both table models, the renderers and the drop handler read, so rebuild() must
 * run whenever the row mode or the day filter changes. Apply validates the draft, carries the
 * owner's non-routine settings onto the result and hands it to the owner.
 */
package com.ixmerel.schoolroutine.desktop;

import com.ixmerel.schoolroutine.ClassSchedule;
import com.ixmerel.schoolroutine.CoverHistory;
import com.ixmerel.schoolroutine.DraftSession;
import com.ixmerel.schoolroutine.Model;
import com.ixmerel.schoolroutine.SchoolStore;
import com.ixmerel.schoolroutine.SubjectCatalog;
import com.ixmerel.schoolroutine.TeacherColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

/** Whole-week card editor with an external parking tray. */
public final class PlannerBoard extends JPanel {
    /**
     * Holds the editable cards plus their undo/redo history, and the base school that the whole
     * board reads names, requirements and day lengths from.
     */
    public final DraftSession draft;
    private final DesktopFrame owner;
    /**
     * Ids of the displayed rows in display order: teacher ids in teacher mode, class names
     * otherwise. Row i of both grid and rowNames is rows.get(i).
     */
    private final List<String> rows = new ArrayList<>();
    /**
     * One {day, period} pair per grid column, both zero-based. For example, with the whole week
     * shown and dayPeriods of 6 for days 0 and 1 only, there are 12 columns, and column 6 is {1,
     * 0}.
     */
    private final List<int[]> slots = new ArrayList<>();
    private final JTable grid, rowNames;
    /**
     * Mirror of the draft's parked cards, refilled from draft.cards by refresh(). The tray list
     * displays it, and edits go through the draft, never through this model.
     */
    private final DefaultListModel<DraftSession.Card> parked = new DefaultListModel<>();
    private final JList<DraftSession.Card> tray = new JList<DraftSession.Card>(parked);
    /** Rows show teachers when true, classes otherwise. */
    private boolean teachers;

    /** Live compact-view day filter: whole week (-1) or one operating day. */
    private int dayFilter = -1;
    private final JLabel status = new JLabel();
    /**
     * Ids of the cards that draft.conflicts() reported at the last refresh. CardRenderer reads it
     * to draw red borders.
     */
    private Set<String> bad = new HashSet<>();
    /** Compact whole-school board: default cell width and routine font size. */
    private int cellWidth = 105, cellHeight = 80, routineTextSize = 12;
    private final JScrollPane scroll;
    private final JButton undoButton, redoButton;
    /** Last input area that owns keyboard focus; routine keys never affect general text fields. */
    private boolean trayActive;
    /**
     * Floating preview, used only when the platform cannot attach a drag image. It is hidden when
     * an export ends or fails, when a drop arrives and when the board is removed.
     */
    private final CardDragPreview dragPreview = new CardDragPreview();

    /**
     * Reading the draft file can throw, so construction can fail. The appearance settings file
     * only ever falls back to a text size of 12.
     */
    public PlannerBoard(DesktopFrame owner) throws Exception {
        super(new BorderLayout(8, 8));
        this.owner = owner;
        try {
            Properties ui = new Properties();
            java.nio.file.Path uiFile = this.owner.directory.resolve("desktop-ui.properties");
            if (java.nio.file.Files.exists(uiFile))
                try (var input = java.nio.file.Files.newInputStream(uiFile)) {
                    ui.load(input);
                }
            // The stored size is clamped to 10..20, the same range as the text-size slider. For
            // example, "25" becomes 20, and "abc" falls through to the catch and gives 12.
            routineTextSize = Math.max(10, Math.min(20,
                    Integer.parseInt(ui.getProperty("routineTextSize", "12"))));
        } catch (java.io.IOException | NumberFormatException ordinary) {
            routineTextSize = 12;
        }
        // The draft works on the base returned by SchoolStore.copy. apply() later compares that
        // base with owner.school through sameBaseline, so settings edited meanwhile block
        // applying.
        Model.School base = SchoolStore.copy(this.owner.school);
        // An existing draft file resumes the earlier session, with its cards read against the new
        // base. Otherwise a fresh session starts from the base.
        if (java.nio.file.Files.exists(this.owner.draftFile)) try (var input =
                java.nio.file.Files.newInputStream(this.owner.draftFile)) {
            draft = DraftSession.read(SchoolStore.readText(input), base);
        }
        else {
            draft = new DraftSession(base);
        }
        JPanel north = DesktopUi.column();
        north.add(DesktopUi.title("Whole-school routine editor"));
        north.add(DesktopUi.note("Drag a card between slots or rows. Move cards into the external parking tray before rearranging. Closed class cells are grey. Red borders need adjustment; ! marks an allowed grid exception. Apply saves the draft; exports use the saved routine."));
        JComboBox<String> entity = new JComboBox<>(new String[]{"All classes", "All teachers"});
        JComboBox<String> day = new JComboBox<>();
        day.addItem("Whole week");
        // Runs parallel to the day combo: entry 0 is -1 for the whole week, then only days that
        // have periods. For example, if only days 0 to 4 operate, combo index 3 maps to day 2.
        List<Integer> dayIndex = new ArrayList<>();
        dayIndex.add(-1);
        for (int d = 0; d < 7; d++) if (base.dayPeriods[d] > 0) {
            day.addItem(Model.DAYS[d]);
            dayIndex.add(d);
        }
        // The cell-size slider starts at 105, the same as the default cellWidth, so the first
        // layout matches the slider.
        JSlider scale = new JSlider(45, 180, 105);
        scale.setPreferredSize(new Dimension(155, 28));
        north.add(DesktopUi.row(entity, day, DesktopUi.button("Fit all", this::fit), DesktopUi.button("Export saved routine…", this.owner::exportRoutine)));
        JSlider routineText = new JSlider(10, 20, routineTextSize);
        routineText.setName("routineTextSizeSlider");
        routineText.getAccessibleContext().setAccessibleName("Routine text size");
        routineText.setPreferredSize(new Dimension(130, 28));
        routineText.setToolTipText("Preferred bold text size; fitted to existing cards without resizing them");
        JLabel routineTextValue = new JLabel(routineTextSize + " pt");
        routineTextValue.setPreferredSize(new Dimension(48, 28));
        north.add(DesktopUi.row(new JLabel("Cell size"), scale, new JLabel("Text size"), routineText, routineTextValue));
        // The diagnostics button appears only when the draft carries non-empty generation
        // diagnostic text.
        if (!draft.diagnostic.isEmpty())
            north.add(DesktopUi.button("Generation diagnostics", () -> this.owner.message("Generation diagnostics", draft.diagnostic)));
        add(north, BorderLayout.NORTH);

        // The model keeps no cell values of its own and reads rows, slots and the draft on every
        // call, so firing a data or structure change is enough after any edit.
        grid = new DesktopUi.CenteredTable(new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public int getColumnCount() {
                return slots.size();
            }

            @Override
            public String getColumnName(int column) {
                int[] s = slots.get(column);
                // The header is the first three letters of the day name plus the one-based period.
                // For example, slot {1, 2} gives DAYS[1] cut to three letters followed by " P3".
                return Model.DAYS[s[0]].substring(0, 3) + " P" + (s[1] + 1);
            }

            @Override
            public Object getValueAt(int row, int column) {
                int[] s = slots.get(column);
                // The teachers flag tells draft.at whether the row id is a teacher id or a class
                // name. An empty slot yields null, which CardRenderer shows as free or closed.
                return draft.at(teachers, rows.get(row), s[0], s[1], null);
            }
        }) {
            @Override
            public String getToolTipText(MouseEvent event) {
                int row = rowAtPoint(event.getPoint());
                int column = columnAtPoint(event.getPoint());
                if (row < 0 || column < 0)
                    return null;
                int[] slot = slots.get(column);
                DraftSession.Card card = draft.at(teachers, rows.get(row), slot[0], slot[1], null);
                if (card == null)
                    return Model.DAYS[slot[0]] + " P" + (slot[1] + 1) + (closed(row, column) ? " — class closed" : " — free");
                Model.Requirement requirement = draft.base.req(card.requirementId);
                return card.schoolClass + " / " + requirement.subject + " / " + draft.base.teacher(card.teacherId).name + " • " + Model.DAYS[slot[0]] + " P" + (slot[1] + 1);
            }
        };
        // These two listeners keep trayActive in step with keyboard focus, so commands and the
        // popup act on the area last focused.
        grid.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent event) {
                trayActive = false;
            }
        });
        tray.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusGained(java.awt.event.FocusEvent event) {
                trayActive = true;
            }
        });
        // With auto-resize off, column widths follow cellWidth and the scroll pane shows a
        // horizontal bar, instead of squeezing all slots into the viewport.
        grid.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        grid.setCellSelectionEnabled(true);
        grid.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Custom header for the day/period columns.
        grid.setTableHeader(new WeekTableHeader(grid.getColumnModel(), slots));
        grid.setDefaultRenderer(Object.class, new CardRenderer());
        grid.setRowHeight(cellHeight);
        // DropMode.ON makes drops target an existing cell, which gives importData a
        // JTable.DropLocation with a row and a column.
        grid.setDropMode(DropMode.ON);
        grid.setTransferHandler(new CardTransfer(false));
        // Dragging is enabled only when a display exists, because enabling it in a headless
        // environment is not possible.
        if (!java.awt.GraphicsEnvironment.isHeadless())
            grid.setDragEnabled(true);
        // popup() is called on both press and release because platforms differ on which event is
        // the popup trigger; popup() ignores the other one.
        grid.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                popup(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                popup(event);
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                // A double click opens the move dialog only when the selected cell holds a card.
                // Empty and closed cells do nothing.
                if (event.getClickCount() == 2) {
                    DraftSession.Card selected = selectedCard();
                    if (selected != null)
                        destination(selected);
                }
            }
        });
        // The row header reuses the same rows list and the same row height as the grid, so each
        // label lines up with its grid row as the view scrolls.
        rowNames = new DesktopUi.CenteredTable(new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public int getColumnCount() {
                return 1;
            }

            @Override
            public String getColumnName(int column) {
                return teachers ? "Teacher" : "Class";
            }

            @Override
            public Object getValueAt(int row, int column) {
                return teachers ? draft.base.teacher(rows.get(row)).name : rows.get(row);
            }
        });
        rowNames.setRowHeight(cellHeight);
        rowNames.getTableHeader().setPreferredSize(new Dimension(120, WeekTableHeader.DAY_HEIGHT + WeekTableHeader.PERIOD_HEIGHT));
        rowNames.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
                // Passing false for selected and focused keeps the header cells from ever showing
                // a selection highlight.
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, false, false, row, column);
                label.setBackground(DesktopUi.INK);
                label.setForeground(Color.WHITE);
                // The row-name font is never smaller than the table's own font, even when the
                // routine text size is set lower.
                label.setFont(table.getFont().deriveFont(java.awt.Font.BOLD, Math.max(table.getFont().getSize(), routineTextSize)));
                label.setToolTipText(String.valueOf(value));
                return label;
            }
        });
        rowNames.setPreferredScrollableViewportSize(new Dimension(120, 0));
        scroll = new JScrollPane(grid);
        scroll.setRowHeaderView(rowNames);
        // Putting the row-name header in the upper-left corner places the "Class"/"Teacher" title
        // above the row labels, level with the grid's day/period header.
        scroll.setCorner(JScrollPane.UPPER_LEFT_CORNER, rowNames.getTableHeader());
        scroll.getHorizontalScrollBar().setUnitIncrement(100);
        add(scroll, BorderLayout.CENTER);

        // Horizontal wrap with one visible row lays parked cards left to right in a single strip,
        // which the 84-pixel scroll pane scrolls sideways.
        tray.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        tray.setVisibleRowCount(1);
        tray.setFixedCellWidth(150);
        tray.setFixedCellHeight(60);
        tray.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tray.setBackground(new Color(255, 241, 209));
        // The renderer builds a new label per cell, so each parked card keeps its own teacher
        // colour and its own selection border.
        tray.setCellRenderer((list, card, index, isSelected, cellHasFocus) -> {
            CenteredText label = new CenteredText();
            label.setText(card.schoolClass + " / " + draft.base.req(card.requirementId).subject + "\n" +
                    Model.teacherLabel(draft.base.teacher(card.teacherId)) + (card.locked ? " • pinned" : ""));
            label.setFont(list.getFont().deriveFont(java.awt.Font.BOLD, routineTextSize));
            label.setForeground(DesktopUi.INK);
            // The boolean argument makes Color read the alpha bits from TeacherColors' int, so
            // teacher colours may be translucent.
            label.setBackground(new Color(TeacherColors.color(draft.base, card.teacherId), true));
            label.setBorder(BorderFactory.createLineBorder(isSelected ? DesktopUi.TEAL : Color.GRAY, isSelected ? 3 : 1));
            return label;
        });
        tray.setDropMode(DropMode.ON);
        // The tray's handler is built with parking true, so any card dropped here is parked
        // wherever it came from.
        tray.setTransferHandler(new CardTransfer(true));
        if (!java.awt.GraphicsEnvironment.isHeadless())
            tray.setDragEnabled(true);
        tray.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                if (event.getClickCount() == 2 && tray.getSelectedValue() != null)
                    destination(tray.getSelectedValue());
            }
        });
        JPanel bottom = DesktopUi.column();
        bottom.add(new JLabel("PARKING TRAY — drop cards here before adjustment"));
        JScrollPane trayScroll = new JScrollPane(tray);
        trayScroll.setPreferredSize(new Dimension(900, 84));
        bottom.add(trayScroll);
        // The buttons call runCommand with the same command names that installFocusedKeys binds,
        // so buttons and shortcuts behave the same.
        undoButton = commandButton("Undo", "Ctrl+Z", "undo");
        redoButton = commandButton("Redo", "Ctrl+Y or Ctrl+Shift+Z", "redo");
        bottom.add(DesktopUi.row(
                undoButton, redoButton,
                commandButton("Move / swap selected", "F2", "move"),
                commandButton("Park selected", "Delete", "park"),
                commandButton("Pin / unpin", "Ctrl+L", "pin"),
                DesktopUi.button("Check", () -> owner.safe(() -> {
                    // applied() is called here only to validate the draft; its result is dropped.
                    // If it throws, the success message is skipped and the exception goes to
                    // owner.safe.
                    draft.applied();
                    owner.message("Draft is valid", "No parked cards or hard conflicts. Recorded grid exceptions: " + draft.exceptions());
                })),
                commandButton("Keep draft", "Ctrl+S", "save"),
                DesktopUi.primary("Apply", () -> runCommand("apply"))));
        // The Apply button sits inside a row panel made by DesktopUi.row, so the loop searches
        // each nested JPanel for a JButton whose text is "Apply" to give it its tooltip.
        for (Component component : bottom.getComponents()) if (component instanceof JPanel)
            for (Component action : ((JPanel) component).getComponents()) if (action instanceof JButton
                    && "Apply".equals(((JButton) action).getText()))
                ((JButton) action).setToolTipText("Apply the validated routine (Ctrl+Enter)");
        bottom.add(status);
        add(bottom, BorderLayout.SOUTH);
        entity.addActionListener(event -> {
            // Combo index 1 is "All teachers". rebuild() reloads the rows and columns for the new
            // mode.
            teachers = entity.getSelectedIndex() == 1;
            rebuild();
        });
        day.addActionListener(event -> {
            // A day change is view-only: the draft, saved file and parking tray are untouched.
            dayFilter = dayIndex.get(day.getSelectedIndex());
            rebuild();
        });
        // The height follows the width at 0.76 with a floor of 54. For example, a width of 105
        // gives 79 and a width of 45 gives 54. Only the sizes change, so no rebuild is needed.
        scale.addChangeListener(event -> {
            cellWidth = scale.getValue();
            cellHeight = Math.max(54, (int) (cellWidth * 0.76));
            sizeCells();
        });
        // The three views repaint live while the slider moves, but the preference is written only
        // once the drag ends, when getValueIsAdjusting is false.
        routineText.addChangeListener(event -> {
            routineTextSize = routineText.getValue();
            routineTextValue.setText(routineTextSize + " pt");
            grid.repaint();
            rowNames.repaint();
            tray.repaint();
            if (!routineText.getValueIsAdjusting())
                this.owner.safe(() -> {
                    // The existing file is reloaded so that any other keys in it are kept. Only
                    // routineTextSize is replaced before the whole file is written atomically.
                    Properties ui = new Properties();
                    java.nio.file.Path uiFile = this.owner.directory.resolve("desktop-ui.properties");
                    if (java.nio.file.Files.exists(uiFile))
                        try (var input = java.nio.file.Files.newInputStream(uiFile)) {
                            ui.load(input);
                        }
                    ui.setProperty("routineTextSize", Integer.toString(routineTextSize));
                    java.nio.file.Files.createDirectories(this.owner.directory);
                    var output = new java.io.ByteArrayOutputStream();
                    ui.store(output, "SchoolRoutine desktop appearance");
                    DesktopFiles.atomicWrite(uiFile, output.toByteArray());
                });
        });
        // The shortcuts are bound only to the grid and the tray with WHEN_FOCUSED, so they never
        // fire while other fields on the frame have focus.
        installFocusedKeys(grid);
        installFocusedKeys(tray);
        rebuild();
    }

    private JButton commandButton(String label, String shortcut, String command) {
        JButton button = DesktopUi.button(label, () -> runCommand(command));
        button.setToolTipText(label + " (" + shortcut + ")");
        return button;
    }

    /**
     * Each key stroke maps to an action named "routine." plus the command, and the action calls
     * runCommand. Shift+F10 and the context-menu key open the card popup from the keyboard.
     */
    private void installFocusedKeys(JComponent focused) {
        String[][] bindings = {{"control Z", "undo"}, {"control Y", "redo"},
                {"control shift Z", "redo"}, {"DELETE", "park"}, {"F2", "move"},
                {"control L", "pin"}, {"control S", "save"}, {"control ENTER", "apply"}, {"shift F10", "popup"},
                {"CONTEXT_MENU", "popup"}};
        for (String[] binding : bindings) {
            focused.getInputMap(JComponent.WHEN_FOCUSED).put(javax.swing.KeyStroke
                    .getKeyStroke(binding[0]), "routine." + binding[1]);
            focused.getActionMap().put("routine." + binding[1], new javax.swing.AbstractAction() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent event) {
                    runCommand(binding[1]);
                }
            });
        }
    }

    private DraftSession.Card currentCard() {
        // The result follows whichever area last gained focus: the tray's selected card, or the
        // card under the grid's selected cell, which is null for empty cells.
        return trayActive ? tray.getSelectedValue() : selectedCard();
    }
    private DraftSession.Card requireCard() {
        DraftSession.Card card = currentCard();
        if (card == null) throw new IllegalArgumentException("Select a routine or parked card first.");
        return card;
    }
    /**
     * Finds the card again by id after an edit, because it may have moved between the tray and the
     * grid. If its row or its day is not shown (for example, hidden by the day filter), the
     * selection is left unchanged.
     */
    private void selectCard(String cardId) {
        DraftSession.Card card = cardId == null ? null : draft.card(cardId);
        if (card == null) return;
        if (card.parked()) {
            trayActive = true;
            tray.setSelectedValue(card, true);
            DesktopUi.restoreFocus(tray, owner);
        } else {
            int preservedRow = rows.indexOf(teachers ? card.teacherId : card.schoolClass);
            int preservedColumn = -1;
            // Each day/period pair appears at most once in slots, so at most one column matches.
            for (int column = 0; column < slots.size(); column++)
                if (slots.get(column)[0] == card.day && slots.get(column)[1] == card.period)
                    preservedColumn = column;
            if (preservedRow >= 0 && preservedColumn >= 0) {
                trayActive = false;
                grid.changeSelection(preservedRow, preservedColumn, false, false);
                DesktopUi.restoreFocus(grid, owner);
            }
        }
    }
    public void runCommand(String command) {
        // Commands are ignored when the board is not on screen, so keys routed here do nothing
        // while another view is shown.
        if (!isShowing()) return;
        // Commands are deliberately unavailable while editing ordinary form text.
        Component focused = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if (focused instanceof JTextComponent && ((JTextComponent) focused).isEditable()) return;
        owner.safe(() -> {
            // ensureIdle runs inside owner.safe, so anything it throws stops the command before
            // the draft is touched.
            owner.ensureIdle();
            switch (command) {
                case "undo", "redo" -> {
                    // The id of the card selected before undo or redo is remembered so the
                    // selection can follow that card to wherever the history step puts it. Nothing
                    // is saved when draft.undo() or draft.redo() returns false.
                    DraftSession.Card old = currentCard();
                    String movedCardId = old == null ? null : old.id;
                    if (command.equals("undo") ? draft.undo() : draft.redo()) {
                        changed();
                        selectCard(movedCardId);
                    }
                }
                // Park and pin write the draft at once through changed(), then reselect the card,
                // which for park means moving focus to the tray.
                case "park" -> { DraftSession.Card card = requireCard(); draft.park(card.id); changed(); selectCard(card.id); }
                case "pin" -> { DraftSession.Card card = requireCard(); draft.pin(card.id); changed(); selectCard(card.id); }
                case "move" -> destination(requireCard());
                case "save" -> { saveDraft(); status.setText("Draft saved • Apply to update the saved routine"); }
                case "apply" -> apply();
                // Toggles focus between grid and tray. When the tray is empty, or is already
                // active, focus goes to the grid. On entering the tray with nothing selected, its
                // first card is selected.
                case "focus" -> {
                    if (!trayActive && !parked.isEmpty()) {
                        trayActive = true;
                        if (tray.getSelectedIndex() < 0) tray.setSelectedIndex(0);
                        tray.requestFocusInWindow();
                    } else {
                        trayActive = false;
                        grid.requestFocusInWindow();
                    }
                }
                case "popup" -> {
                    DraftSession.Card card = requireCard();
                    JComponent popupOwner = trayActive ? tray : grid;
                    // The popup opens below the selected cell or tray item, at most 60 pixels in
                    // from its left edge. requireCard has already made sure a card is selected.
                    Rectangle bounds = trayActive ? tray.getCellBounds(tray.getSelectedIndex(), tray.getSelectedIndex())
                            : grid.getCellRect(grid.getSelectedRow(), grid.getSelectedColumn(), true);
                    cardMenu(card).show(popupOwner, bounds.x + Math.min(bounds.width / 2, 60), bounds.y + bounds.height);
                }
                default -> throw new IllegalArgumentException("Unknown routine command.");
            }
        });
    }

    /**
     * Teacher rows follow draft.base.teachers order and class rows follow draft.base.classes
     * order. For example, with dayFilter 2 and dayPeriods[2] of 7, slots becomes {2,0} through
     * {2,6}.
     */
    private void rebuild() {
        rows.clear();
        if (teachers) for (Model.Teacher teacher : draft.base.teachers) rows.add(teacher.id);
        else rows.addAll(draft.base.classes);
        slots.clear();
        // The filter hides unrelated columns only; remaining cards keep editing semantics.
        for (int d = 0; d < 7; d++)
            if (dayFilter < 0 || dayFilter == d) for (int p = 0; p < draft.base.dayPeriods[d]; p++) slots.add(new int[]{d, p});
        ((AbstractTableModel) grid.getModel()).fireTableStructureChanged();
        ((AbstractTableModel) rowNames.getModel()).fireTableDataChanged();
        // rowNames' one column is not recreated, so its header text is updated on the existing
        // column and repainted.
        rowNames.getColumnModel().getColumn(0).setHeaderValue(teachers ? "Teacher" : "Class");
        rowNames.getTableHeader().repaint();
        grid.setDefaultRenderer(Object.class, new CardRenderer());
        sizeCells();
        refresh();
    }

    /**
     * Every column gets the same preferred width, with a floor of 22 so that resizing by hand
     * cannot make a column vanish.
     */
    private void sizeCells() {
        grid.setRowHeight(cellHeight);
        rowNames.setRowHeight(cellHeight);
        for (int i = 0; i < grid.getColumnCount(); i++) {
            grid.getColumnModel().getColumn(i).setPreferredWidth(cellWidth);
            grid.getColumnModel().getColumn(i).setMinWidth(22);
        }
        revalidate();
        repaint();
    }

    private void fit() {
        // Width is the viewport width, or 400 if smaller, divided by the column count, floored at
        // 25. For example, 1200 / 42 gives 28, and 300 with 10 columns gives 400 / 10 = 40. Height
        // is the viewport height per row clamped to 22..100, so 600 / 30 = 20 becomes 22.
        cellWidth = Math.max(25, Math.max(400, scroll.getViewport().getWidth()) / Math.max(1, slots.size()));
        cellHeight = Math.max(22, Math.min(100, scroll.getViewport().getHeight() / Math.max(1, rows.size())));
        sizeCells();
    }

    /**
     * Only class rows can be closed. In teacher mode this is always false, so teacher cells are
     * never greyed.
     */
    private boolean closed(int row, int column) {
        int[] slot = slots.get(column);
        return !teachers && !ClassSchedule.open(draft.base, rows.get(row), slot[0], slot[1]);
    }

    private DraftSession.Card selectedCard() {
        int row = grid.getSelectedRow(), column = grid.getSelectedColumn();
        return row < 0 || column < 0 ? null : draft.at(teachers, rows.get(row), slots.get(column)[0], slots.get(column)[1], null);
    }

    /**
     * The draft is saved before the view refreshes. If writing throws, refresh() is not reached.
     */
    private void changed() throws Exception {
        saveDraft();
        refresh();
    }

    private void saveDraft() throws Exception {
        DesktopFiles.atomicWrite(owner.draftFile, draft.json().toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Because parked is cleared and refilled in draft.cards order, the tray selection is restored
     * by card id rather than by index.
     */
    private void refresh() {
        bad = draft.conflicts();
        String selected = tray.getSelectedValue() == null ? null : tray.getSelectedValue().id;
        parked.clear();
        for (DraftSession.Card card : draft.cards)
            if (card.parked()) parked.addElement(card);
        if (selected != null) for (int i = 0; i < parked.size(); i++)
            if (selected.equals(parked.get(i).id)) tray.setSelectedIndex(i);
        undoButton.setEnabled(draft.canUndo());
        redoButton.setEnabled(draft.canRedo());
        ((AbstractTableModel) grid.getModel()).fireTableDataChanged();
        status.setText(draft.parkedCount() + " parked • " + bad.size() + " conflicting cards • " +
                draft.exceptions() + " exceptions • Editing draft; Apply to save");
    }

    private void apply() throws Exception {
        // Applying is refused when owner.school no longer has the same baseline as the school this
        // draft was started from.
        if (!DraftSession.sameBaseline(owner.school, draft.base))
            throw new IllegalArgumentException("School settings changed. Reopen a fresh draft before applying.");
        Model.School applied = draft.applied();
        // Confirmation is asked only when draft.reallocates() is true. Declining returns before
        // anything reaches the owner; the draft file is untouched.
        if (draft.reallocates() && !DesktopUi.confirm(owner, "Apply changed allocations?", "Cross-row moves change class/teacher allocations. Weekly allocation totals will follow the edited cards. Current restrictions and exact targets have been checked."))
            return;
        // Cover history, print, reminder and lead-minute settings are taken from the owner's
        // current school, not from the draft's base, so editing the routine leaves them as they
        // are now. Cover plans are invalidated after the history is attached.
        applied.coverHistory = owner.school.coverHistory;
        CoverHistory.invalidatePlans(applied);
        applied.print = owner.school.print;
        applied.reminders = owner.school.reminders;
        applied.reminderTeacher = owner.school.reminderTeacher;
        applied.leadMinutes = owner.school.leadMinutes;
        owner.applyBoard(applied);
    }

    private void popup(MouseEvent event) {
        // Only the platform's popup trigger continues. The clicked cell is selected first so that
        // the menu and selectedCard() refer to the same card.
        if (!event.isPopupTrigger()) return;
        int row = grid.rowAtPoint(event.getPoint()), column = grid.columnAtPoint(event.getPoint());
        if (row < 0 || column < 0) return;
        grid.changeSelection(row, column, false, false);
        DraftSession.Card card = selectedCard();
        if (card == null) return;
        trayActive = false;
        cardMenu(card).show(grid, event.getX(), event.getY());
    }

    /**
     * Each action goes through menuItem and so runs inside owner.safe. The grid-exception item
     * asks for confirmation only when turning an exception on, never when removing one.
     */
    private JPopupMenu cardMenu(DraftSession.Card card) {
        JPopupMenu menu = new JPopupMenu();
        menuItem(menu, card.locked ? "Unpin" : "Pin", () -> { draft.pin(card.id); changed(); });
        menuItem(menu, "Park", () -> { draft.park(card.id); changed(); });
        menuItem(menu, "Move / swap…", () -> destination(card));
        menuItem(menu, card.relaxed ? "Remove grid exception" : "Allow grid exception for this slot", () -> {
            if (card.relaxed || DesktopUi.confirm(owner, "Allow a grid exception?", "Allow red-cross availability for this slot only? Class end times, teacher off-days, clashes, workloads and consecutive-period rules remain mandatory.")) { draft.exception(card.id); changed(); } });
        menuItem(menu, "Unplaced-card notes", () -> owner.message("Card notes", card.note.isEmpty() ? "No generation note. Use Check for current draft issues." : card.note));
        return menu;
    }

    private void menuItem(JPopupMenu menu, String text, DesktopUi.Save action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(event -> owner.safe(action::run));
        menu.add(item);
    }

    /**
     * The dialog offers the rows of the current mode, the operating days only, and a one-based
     * period spinner from 1 to 16. The chosen period is passed to draft.move as zero-based,
     * unchecked against that day's period count.
     */
    private void destination(DraftSession.Card card) {
        JPanel panel = DesktopUi.form();
        List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
        if (teachers)
            for (Model.Teacher teacher : draft.base.teachers) {
                ids.add(teacher.id);
                labels.add(teacher.name);
            }
        else {
            ids.addAll(draft.base.classes);
            labels.addAll(ids);
        }
        JComboBox<String> row = new JComboBox<>(labels.toArray(new String[0]));
        // indexOf gives -1 when the card's row is missing, and Math.max turns that into the first
        // entry. The day combo below works the same way.
        row.setSelectedIndex(Math.max(0, ids.indexOf(teachers ? card.teacherId : card.schoolClass)));
        JComboBox<String> day = new JComboBox<>();
        List<Integer> days = new ArrayList<>();
        for (int d = 0; d < 7; d++) if (draft.base.dayPeriods[d] > 0) {
            day.addItem(Model.DAYS[d]);
            days.add(d);
        }
        day.setSelectedIndex(Math.max(0, days.indexOf(card.day)));
        // A parked card starts at period 1. A placed card starts at its current period converted
        // to one-based.
        JSpinner period = new JSpinner(new SpinnerNumberModel(card.parked() ? 1 : card.period + 1, 1, 16, 1));
        DesktopUi.field(panel, teachers ? "Teacher" : "Class", row);
        DesktopUi.field(panel, "Day", day);
        DesktopUi.field(panel, "Period", period);
        DesktopUi.dialog(owner, "Move or swap card", panel, () -> {
            draft.move(card.id, teachers, ids.get(row.getSelectedIndex()), days.get(day.getSelectedIndex()), (Integer) period.getValue() - 1);
            changed();
        });
        selectCard(card.id);
    }

    /**
     * A single renderer component is shared by every grid cell, so each call must reset the font,
     * tooltip, border, text and background that an earlier cell may have left.
     */
    private class CardRenderer extends CenteredText implements TableCellRenderer {
        CardRenderer() {
            setCompactLines(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focused, int row, int column) {
            DraftSession.Card card = (DraftSession.Card) value;
            setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, routineTextSize));
            setToolTipText(null);
            setForeground(DesktopUi.INK);
            // Selected cells get a thick teal border.
            setBorder(BorderFactory.createLineBorder(selected ? DesktopUi.TEAL : Color.LIGHT_GRAY, selected ? 3 : 1));
            // The closed test comes before the card test, so a closed class slot always reads
            // "Closed" whatever the draft holds there.
            if (closed(row, column)) {
                setText("Closed");
                setBackground(new Color(218, 225, 222));
            } else if (card == null) {
                setText("");
                setBackground(Color.WHITE);
            } else {
                Model.Requirement requirement = draft.base.req(card.requirementId);
                Model.Teacher teacher = draft.base.teacher(card.teacherId);
                setToolTipText("Subject: " + requirement.subject + " | Class: " + card.schoolClass + " | Teacher: " + (teacher == null ? "Unknown" : teacher.name));
                // The second line shows the class in teacher mode and the teacher in class mode. "
                // ●" marks a pinned card and " !" a relaxed one.
                setText(SubjectCatalog.printName(draft.base, draft.base.req(card.requirementId)) + "\n" + (teachers ? card.schoolClass : Model.teacherLabel(draft.base.teacher(card.teacherId))) + (card.locked ? " ●" : "") + (card.relaxed ? " !" : ""));
                setBackground(new Color(TeacherColors.color(draft.base, card.teacherId), true));
                // Conflicting cards get a red border; relaxed cards an amber one.
                if (bad.contains(card.id) || card.relaxed)
                    setBorder(BorderFactory.createLineBorder(bad.contains(card.id) ? Color.RED : new Color(190, 120, 15), 3));
            }
            return this;
        }
    }

    @Override
    public void removeNotify() {
        // Hiding the floating preview here keeps it from outliving the board when the board leaves
        // the component tree.
        dragPreview.hide();
        super.removeNotify();
    }

    private class CardTransfer extends TransferHandler {
        /**
         * Selects both the drag source (the tray selection or the grid cell) and the drop action
         * (park, or move to the target cell).
         */
        private final boolean parking;
        private java.awt.Point dragPointer;
        CardTransfer(boolean parking) {
            this.parking = parking;
        }

        @Override
        public int getSourceActions(JComponent component) {
            return MOVE;
        }

        @Override
        public void exportAsDrag(JComponent component, java.awt.event.InputEvent event, int action) {
            // The pointer is recorded only for mouse-started drags and is cleared in finally, so
            // only the createTransferable call made during this export sees it.
            dragPointer = event instanceof MouseEvent
                    ? ((MouseEvent) event).getLocationOnScreen() : null;
            try {
                super.exportAsDrag(component, event, action);
            } catch (RuntimeException failure) {
                dragPreview.hide();
                setDragImage(null);
                throw failure;
            } finally {
                dragPointer = null;
            }
        }

        @Override
        protected void exportDone(JComponent component, java.awt.datatransfer.Transferable data, int action) {
            dragPreview.hide();
            setDragImage(null);
        }

        @Override
        protected java.awt.datatransfer.Transferable createTransferable(JComponent component) {
            DraftSession.Card card = parking ? tray.getSelectedValue() : selectedCard();
            // A null transferable cancels the drag, so pinned cards and empty cells cannot be
            // dragged.
            if (card == null || card.locked) return null;
            if (dragPointer != null) {
                BufferedImage ghost = CardDragPreview.image(draft.base, card);
                // A native drag image is used where the platform supports one. Otherwise the
                // floating preview follows the pointer from its starting point.
                if (DragSource.isDragImageSupported()) {
                    setDragImage(ghost);
                    setDragImageOffset(new java.awt.Point(18, 20));
                } else {
                    dragPreview.show(component, ghost, dragPointer);
                }
            }
            // Only the card id travels. The drop looks the card up again in the draft.
            return new StringSelection(card.id);
        }

        @Override
        public boolean canImport(TransferSupport support) {
            // Any string is accepted here. importData rejects strings that are not card ids in
            // this draft.
            return support.isDataFlavorSupported(DataFlavor.stringFlavor);
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) return false;
            dragPreview.hide();
            try {
                String id = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
                if (draft.card(id) == null) return false;
                if (parking) draft.park(id); else {
                    JTable.DropLocation location = (JTable.DropLocation) support.getDropLocation();
                    int row = location.getRow(), column = location.getColumn();
                    // Drop coordinates outside the current rows and slots are refused without
                    // touching the draft.
                    if (row < 0 || row >= rows.size() || column < 0 || column >= slots.size()) return false;
                    int[] slot = slots.get(column);
                    draft.move(id, teachers, rows.get(row), slot[0], slot[1]);
                }
                changed();
                return true;
            } catch (Exception ordinary) {
                DesktopUi.error(owner, ordinary);
                return false;
            }
        }
    }
}
