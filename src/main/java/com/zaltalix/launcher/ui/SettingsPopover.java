/*
 * Builds the fixed-size settings card with absolutely positioned controls. Every control's action
 * derives a new Settings from the current one with a single field changed and passes it through
 * change. change first reapplies it to all controls through setSettings, then hands it to the one
 * registered listener. The logs and repair links are exposed so the owner can attach their
 * actions. setSettings can also be called from outside to show externally loaded settings without
 * notifying the listener.
 */
package com.zaltalix.launcher.ui;

import com.zaltalix.launcher.core.Settings;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * The settings popover: a card with the memory segmented row, the
 * software-renderer check, the "close on launch" check, and links to the logs
 * folder and to repairing the game files.
 */
final class SettingsPopover extends JComponent {
    static final int WIDTH = 330;
    static final int HEIGHT = 297;

    private final SegmentButton[] memory = new SegmentButton[Settings.MEMORY_CHOICES.length];
    private final CheckRow software = new CheckRow("Software renderer",
            "Try this if the game window stays black.");
    private final CheckRow closeOnLaunch = new CheckRow("Close when the game starts", null);

    final TextLink openLogs = new TextLink("Open logs folder");
    final TextLink repair = new TextLink("Repair game files");

    /**
     * Starts from the defaults so the first action always has a Settings to derive from.
     */
    private Settings settings = Settings.DEFAULTS;
    /**
     * A no-op default, so actions fired before onChange is called do not fail.
     */
    private Consumer<Settings> onChange = s -> {};

    SettingsPopover() {
        setLayout(null);
        setOpaque(false);
        // Swallow clicks on the card itself so they don't fall through to
        // components beneath it.
        addMouseListener(new MouseAdapter() {});

        int cell = 84, gap = 8, x = 34;
        for (int i = 0; i < memory.length; i++) {
            // gb is a fresh local on every pass, so each button's lambda keeps its own choice.
            int gb = Settings.MEMORY_CHOICES[i];
            memory[i] = new SegmentButton(gb + " GB", gb + " gigabytes of memory");
            // Cells step by 92 px from x = 34: the first at 34, the second at 126, the third at
            // 218, all on the row at y = 108.
            memory[i].setBounds(x + i * (cell + gap), 108, cell, 30);
            memory[i].onAction(() -> change(settings.withMemoryGb(gb)));
            add(memory[i]);
        }

        software.setBounds(x, 152, WIDTH - 2 * x, 40);
        // The row's selected state is read when the action runs, and the result is stored through
        // change.
        software.onAction(() -> change(settings.withSoftwareRenderer(software.selected())));
        closeOnLaunch.setBounds(x, 200, WIDTH - 2 * x, 22);
        closeOnLaunch.onAction(() -> change(settings.withCloseOnLaunch(closeOnLaunch.selected())));

        openLogs.setBounds(x, 236, openLogs.preferredWidth(), 22);
        // Right-aligned: its right edge sits 34 px from the card edge, mirroring the logs link on
        // the left.
        repair.setBounds(WIDTH - x - repair.preferredWidth(), 236, repair.preferredWidth(), 22);
        add(software);
        add(closeOnLaunch);
        add(openLogs);
        add(repair);
    }

    void onChange(Consumer<Settings> listener) { this.onChange = listener; }

    /**
     * Selection is by exact match. A memoryGb not among MEMORY_CHOICES leaves every cell
     * unselected.
     */
    void setSettings(Settings settings) {
        this.settings = settings;
        for (int i = 0; i < memory.length; i++) {
            memory[i].setSelected(Settings.MEMORY_CHOICES[i] == settings.memoryGb());
        }
        software.setSelected(settings.softwareRenderer());
        closeOnLaunch.setSelected(settings.closeOnLaunch());
    }

    /**
     * setSettings runs before the listener, so the controls already show the new state when the
     * listener sees it.
     */
    private void change(Settings next) { setSettings(next); onChange.accept(next); }

    /** The control that should take focus when the popover opens. */
    JComponent firstFocus() {
        for (SegmentButton b : memory) if (b.selected()) return b;
        // Falls back to the first cell when no choice matches the stored memory size.
        return memory[0];
    }

    @Override protected void paintComponent(Graphics graphics) {
        var g = (Graphics2D) graphics.create();
        Theme.hints(g);
        // Drawn drop shadow beneath the panel.
        g.setColor(Theme.alpha(Color.BLACK, 0.35));
        // Painted before the panel art so the panel covers it. It is offset 14 px in and 18 px
        // down, so only a soft margin shows below and to the sides.
        g.fillRoundRect(14, 18, WIDTH - 28, HEIGHT - 22, 18, 18);

        Art.draw(g, "panel.png", 0, 0, WIDTH, HEIGHT);

        g.setFont(Theme.display(23));
        FontMetrics fm = g.getFontMetrics();
        Theme.shadowed(g, "Settings", Theme.centered(fm, "Settings", 0, WIDTH), 56,
                Theme.GOLD_HI, 0.6);

        g.setFont(Theme.tracked(Theme.sansBold(10.5f), 0.16f));
        // The caption's baseline at 100 sits just above the memory row at 108.
        Theme.shadowed(g, "MEMORY FOR THE GAME", 35, 100, Theme.GOLD, 0.5);

        g.dispose();
    }
}
