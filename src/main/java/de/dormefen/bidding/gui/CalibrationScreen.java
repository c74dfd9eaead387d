/*
 * Lets the user set, for the server the client is on, how incoming chat payment messages are
 * recognised: either by listening live for one message or by applying one of three fixed regex
 * presets. init builds the widgets from two things: the stored pattern entry for the current
 * server address, and the isListening flag. Each button action updates the screen fields and calls
 * into ChatPaymentSniffer. It then sets a toast text and timestamp, and calls rebuildScreen so
 * init runs again and the buttons match the new state. renderContent reads the same entry every
 * frame to draw the status banner, animates a scan line while listening, and fades the toast out
 * over 4.5 seconds.
 */
package de.dormefen.bidding.gui;

import de.dormefen.bidding.chat.ChatPaymentSniffer;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.util.Money;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * Modernes Kalibrierungs-Menü: Zeigt den erkannten Server an,
 * erlaubt dem Benutzer, das Muster live aus dem Chat zu lernen oder
 * vorgefertigte Server-Formate anzuwenden.
 */
public class CalibrationScreen extends BiddingScreen {

    /**
     * Toast text, or null for no toast. renderContent picks the toast colour by whether this text
     * contains "✔" or "⏳".
     */
    private String detectedNotification = null;
    /**
     * Time in milliseconds when the toast text was set. The toast is drawn only while less than
     * 4500 ms have passed since then.
     */
    private long notificationTime = 0;
    /**
     * Decides whether init builds the start button or the cancel button, and whether the scan
     * animation is drawn. Like the other fields it survives rebuildScreen, because only the
     * widgets are cleared.
     */
    private boolean isListening = false;
    /**
     * Start time of the current scan, used to show the elapsed seconds.
     */
    private long listeningStartMs = 0;

    public CalibrationScreen(@Nullable Screen parent) {
        super(Component.translatable("bidding.calibration.screen_title"), parent);
    }

    @Override
    protected void init() {
        // The panel is sized before anything else, because every position below is computed from
        // px, py, pw and ph.
        layoutPanel(520, 344);

        // The address is read again on every init, so a rebuild after a change picks up the entry
        // that was just stored or deleted.
        String serverIp = ChatPaymentSniffer.getServerAddress(minecraft);
        ChatPaymentSniffer.ServerFormatEntry currentEntry = ChatPaymentSniffer.getServerPattern(serverIp);

        int leftX = px + 20;
        int btnWidth = pw - 40;

        // Löschen-Button (rechts im Status-Banner), nur anzeigen, wenn ein Muster gespeichert ist
        if (currentEntry != null) {
            // Right-aligned 20 px inside the panel edge and placed inside the status banner
            // (banner spans py+36 to py+80, button spans py+46 to py+66). With pw 520 the button
            // starts at px+350.
            addRenderableWidget(new ModernButton(px + pw - 20 - 150, py + 46, 150, 20,
                    Component.translatable("bidding.calibration.delete_pattern"),
                    ModernButton.Variant.DANGER, b -> {
                ChatPaymentSniffer.resetServerPattern(serverIp);
                detectedNotification = Component.translatable("bidding.calibration.pattern_deleted").getString();
                notificationTime = System.currentTimeMillis();
                playSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.8f);
                // The rebuild removes this button, because the entry is now gone, and clears the
                // active marker on every preset.
                rebuildScreen();
            }));
        }

        int liveY = py + 104;
        int liveH = 32;
        // While a scan runs, the same slot holds a cancel button, so one button toggles the scan.
        if (isListening) {
            addRenderableWidget(new ModernButton(leftX, liveY, btnWidth, liveH,
                    Component.translatable("bidding.calibration.waiting"),
                    ModernButton.Variant.WARNING, b -> {
                // Cancel scan
                isListening = false;
                // Stops the sniffer as well as clearing the local flag, so the screen and the
                // sniffer agree that no scan is running.
                ChatPaymentSniffer.stopCalibration();
                detectedNotification = Component.translatable("bidding.calibration.scan_cancelled").getString();
                notificationTime = System.currentTimeMillis();
                playSound(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f);
                rebuildScreen();
            }).tooltip(Component.translatable("bidding.calibration.waiting_hint")));
        } else {
            addRenderableWidget(new ModernButton(leftX, liveY, btnWidth, liveH,
                    Component.translatable("bidding.calibration.start"),
                    ModernButton.Variant.SUCCESS, b -> {
                // Start scan
                isListening = true;
                // The elapsed-seconds readout in renderContent counts from this timestamp.
                listeningStartMs = System.currentTimeMillis();
                ChatPaymentSniffer.startCalibration(minecraft);
                playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f);

                // The callback receives the detected player, the amount and the format. It updates
                // the fields directly, but queues rebuildScreen through minecraft.execute instead
                // of calling it inline.
                ChatPaymentSniffer.setCalibrationCallback((player, amount, format) -> {
                    isListening = false;
                    // The "✔" prefix makes renderContent draw this toast in the success colour.
                    detectedNotification = "✔ " + player + " · " + Money.format(amount);
                    notificationTime = System.currentTimeMillis();
                    playSound(SoundEvents.PLAYER_LEVELUP, 1.2f);
                    if (minecraft != null) {
                        minecraft.execute(this::rebuildScreen);
                    }
                });

                detectedNotification = Component.translatable("bidding.calibration.waiting_hint").getString();
                notificationTime = System.currentTimeMillis();
                // The rebuild swaps the start button for the cancel button, because isListening is
                // now true.
                rebuildScreen();
            }).tooltip(Component.translatable("bidding.calibration.start_hint")));
        }

        // Vorlagen Wahl (preset selection section)
        int presetStartY = py + 164;
        // Rows are 28 px high on a 32 px pitch, leaving a 4 px gap. The three presets start at
        // py+164, py+196 and py+228.
        int presetBtnH = 28;
        int presetSpacing = 32;

        // Preset 1: German "hat dir"
        String fmt1 = "<Spieler> hat dir <Betrag> gegeben.";
        // A preset counts as current only when its display string exactly equals the stored
        // humanFormat. A learned entry with any other text marks no preset.
        boolean isCurrent1 = currentEntry != null && fmt1.equals(currentEntry.humanFormat);
        // The regex has the named groups player and amount. The player part allows one optional
        // leading character from the set [.*] followed by 2 to 16 name characters. The amount part
        // takes digits with dot or comma separators, k/m/b suffixes in either case, and an
        // optional dollar or euro sign.
        addRenderableWidget(new PresetButton(leftX, presetStartY, btnWidth, presetBtnH,
                Component.translatable("bidding.calibration.preset1"),
                Component.literal(fmt1),
                isCurrent1,
                b -> applyPreset(serverIp, "(?<player>[.*]?[a-zA-Z0-9_]{2,16})\\s+hat\\s+dir\\s+(?<amount>[0-9.,kKmMbB]+[\\$€]?)\\s+gegeben", fmt1)));

        // Preset 2: English "You have received"
        String fmt2 = "You have received <Betrag> from <Spieler>.";
        boolean isCurrent2 = currentEntry != null && fmt2.equals(currentEntry.humanFormat);
        // This preset reverses the order: the amount comes before the player, and the message may
        // start with either "You have received" or just "Received".
        addRenderableWidget(new PresetButton(leftX, presetStartY + presetSpacing, btnWidth, presetBtnH,
                Component.translatable("bidding.calibration.preset2"),
                Component.literal(fmt2),
                isCurrent2,
                b -> applyPreset(serverIp, "(?:You have received|Received)\\s+(?<amount>[0-9.,kKmMbB]+[\\$€]?)\\s+from\\s+(?<player>[.*]?[a-zA-Z0-9_]{2,16})", fmt2)));

        // Preset 3: German "hat dir überwiesen"
        String fmt3 = "<Spieler> hat dir <Betrag> überwiesen.";
        boolean isCurrent3 = currentEntry != null && fmt3.equals(currentEntry.humanFormat);
        // Same groups as the first preset; only the closing word differs.
        addRenderableWidget(new PresetButton(leftX, presetStartY + presetSpacing * 2, btnWidth, presetBtnH,
                Component.translatable("bidding.calibration.preset3"),
                Component.literal(fmt3),
                isCurrent3,
                b -> applyPreset(serverIp, "(?<player>[.*]?[a-zA-Z0-9_]{2,16})\\s+hat\\s+dir\\s+(?<amount>[0-9.,kKmMbB]+[\\$€]?)\\s+überwiesen", fmt3)));

        // Footer (Close button)
        int footerY = py + ph - 24;
        // Sits in the footer row at py+ph-24, right-aligned 20 px from the panel edge. It goes
        // through onClose, so any running scan is stopped.
        addRenderableWidget(new ModernButton(px + pw - 20 - 120, footerY, 120, 18,
                Component.translatable("bidding.button.close"),
                ModernButton.Variant.NEUTRAL, b -> onClose()));
    }

    /**
     * Stores the regex and its display format for this server. It then ends any running scan both
     * locally and in the sniffer, sets a success toast that names the format, and rebuilds so the
     * chosen preset shows as active.
     */
    private void applyPreset(String serverIp, String regex, String humanFormat) {
        ChatPaymentSniffer.setServerPreset(serverIp, regex, humanFormat);
        isListening = false;
        ChatPaymentSniffer.stopCalibration();
        detectedNotification = Component.translatable("bidding.calibration.scan_success").getString() + " (" + humanFormat + ")";
        notificationTime = System.currentTimeMillis();
        playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 1.2f);
        rebuildScreen();
    }

    private void rebuildScreen() {
        // Without clearing first, init would add a second copy of every widget on top of the old
        // ones.
        this.clearWidgets();
        this.init();
    }

    private void playSound(SoundEvent sound, float pitch) {
        // Returns without sound when sounds are turned off in the config or no sound was given.
        if (!ModConfig.get().sounds || sound == null) {
            return;
        }
        // Any exception from the sound manager is swallowed, so a failing sound does not abort the
        // button action that called it.
        try {
            if (minecraft != null && minecraft.getSoundManager() != null) {
                minecraft.getSoundManager().play(
                        SimpleSoundInstance.forUI(sound, pitch, 1.0f));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClose() {
        // Ensure calibration is stopped when leaving screen
        ChatPaymentSniffer.stopCalibration();
        // Goes back to the screen this one was opened from when there is one. Otherwise the
        // default close behaviour applies.
        if (minecraft != null && parent != null) {
            minecraft.gui.setScreen(parent);
        } else {
            super.onClose();
        }
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        ModConfig c = ModConfig.get();

        // Draw Premium Card background
        UiDraw.card(g, px, py, pw, ph, c.accent());

        // Header elements
        // Icon Shield/Settings
        int leftX = px + 20;
        // A 16 px gold icon box with a faint fill and an outline, with the gear glyph centred at
        // its middle (leftX+8).
        UiDraw.roundRect(g, leftX, py + 8, 16, 16, UiDraw.withAlpha(c.gold(), 0x33));
        UiDraw.roundOutline(g, leftX, py + 8, 16, 16, c.gold());
        UiDraw.centered(g, font, Component.literal("⚙"), leftX + 8, py + 12, c.gold());

        // Title: Chat-Calibration (Modern)
        g.text(font, Component.translatable("bidding.calibration.title").getString(), leftX + 22, py + 8, 0xFFF8FAFC, true);

        // Sub-title: Server IP readout with globe
        String serverIp = ChatPaymentSniffer.getServerAddress(minecraft);
        String ipText = "🌐 Server: " + serverIp;
        // The pill is 8 px wider than the text: the box starts at leftX+22 and the text at
        // leftX+26, which gives 4 px of padding on each side.
        int ipW = font.width(ipText) + 8;
        UiDraw.roundRect(g, leftX + 22, py + 19, ipW, 10, UiDraw.withAlpha(0x1E1E2E, 0x88));
        UiDraw.roundOutline(g, leftX + 22, py + 19, ipW, 10, 0x44FFFFFF);
        g.text(font, ipText, leftX + 26, py + 20, c.accent(), false);

        // Plaque in top-right corner
        drawPlaque(g, px + pw - 12, py + 8);

        // Server-specific Status Banner
        ChatPaymentSniffer.ServerFormatEntry entry =
                ChatPaymentSniffer.getServerPattern(serverIp);

        // The banner geometry has to stay in step with the delete button that init places at py+46
        // inside it.
        int statusY = py + 36;
        int statusH = 44;
        int statusBoxW = pw - 40;

        // Dark background of the status banner
        UiDraw.roundRect(g, leftX, statusY, statusBoxW, statusH, UiDraw.withAlpha(0x141226, 0x77));
        
        // An entry exists when a pattern was learned or a preset applied for this server. Without
        // one, the zero-config banner is drawn instead.
        if (entry != null) {
            // Learned/Preset box: success-coloured border with a top shine line
            UiDraw.roundOutline(g, leftX, statusY, statusBoxW, statusH, c.success());
            g.fill(leftX + 1, statusY + 1, leftX + statusBoxW - 1, statusY + 2, UiDraw.withAlpha(c.success(), 0x33)); // Top shine line
            
            // Title pill: LEARNED PATTERN
            int pillW = font.width(Component.translatable("bidding.calibration.learned").getString()) + 14;
            UiDraw.roundRect(g, leftX + 8, statusY + 6, pillW, 12, UiDraw.withAlpha(c.success(), 0x33));
            UiDraw.roundOutline(g, leftX + 8, statusY + 6, pillW, 12, c.success());
            g.text(font, Component.translatable("bidding.calibration.learned").getString(), leftX + 14, statusY + 8, c.success(), true);

            // Format Readout
            String displayFmt = (entry.humanFormat != null && !entry.humanFormat.isBlank()) ? entry.humanFormat : "Custom Pattern";
            // The §f formatting code switches the text after the gold "Format:" label to white.
            // The display falls back to "Custom Pattern" when humanFormat is null or blank.
            g.text(font, "Format: §f" + displayFmt, leftX + 8, statusY + 24, c.gold(), false);
        } else {
            // Zero Config Banner: accent-coloured border
            UiDraw.roundOutline(g, leftX, statusY, statusBoxW, statusH, c.accent());
            g.fill(leftX + 1, statusY + 1, leftX + statusBoxW - 1, statusY + 2, UiDraw.withAlpha(c.accent(), 0x33));
            
            // Title pill: ZERO-CONFIG
            int pillW = font.width(Component.translatable("bidding.calibration.zero_config").getString()) + 14;
            UiDraw.roundRect(g, leftX + 8, statusY + 6, pillW, 12, UiDraw.withAlpha(c.accent(), 0x33));
            UiDraw.roundOutline(g, leftX + 8, statusY + 6, pillW, 12, c.accent());
            g.text(font, Component.translatable("bidding.calibration.zero_config").getString(), leftX + 14, statusY + 8, c.accent(), true);

            // Info Hint Readout
            g.text(font, Component.translatable("bidding.calibration.zero_config_hint").getString(), leftX + 8, statusY + 24, 0xFF94A3B8, false);
        }

        // Automatische Erfassung
        sectionLabel(g, Component.translatable("bidding.calibration.method1"), leftX, py + 92, c.gold());

        // Draw Live Scan Animation if listening
        if (isListening) {
            long now = System.currentTimeMillis();
            // Whole seconds since the scan started, clamped at 0 so a clock that goes backwards
            // never shows a negative count.
            long elapsed = Math.max(0, (now - listeningStartMs) / 1000);
            
            // Draw a sweeping laser scan line across the button width (inside draw)
            float scan = (now % 1600L) / 1600.0f;
            // These values repeat the live button's geometry from init. A change to one must also
            // be made in the other, or the line will sweep outside the button.
            int liveY = py + 104;
            int liveH = 32;
            int btnWidth = pw - 40;
            // The line crosses the button once every 1600 ms. For example, now % 1600 = 400 gives
            // scan 0.25, and with a width of 480 the line sits at leftX+120.
            int scanX = leftX + (int) (scan * btnWidth);
            // A 4 px wide glow with a 2 px white core on top, each reaching 1 px above and below
            // the button.
            g.fill(scanX - 2, liveY - 1, scanX + 2, liveY + liveH + 1, UiDraw.withAlpha(c.gold(), 0x66));
            g.fill(scanX - 1, liveY - 1, scanX + 1, liveY + liveH + 1, 0xAAFFFFFF);
            
            // Render elapsed timer pop-out next to header
            String elapsedStr = Component.translatable("bidding.calibration.scan_active", elapsed).getString();
            int elW = font.width(elapsedStr);
            // Right-aligned 20 px from the panel edge, on the same row as the section label at
            // py+92.
            g.text(font, elapsedStr, px + pw - elW - 20, py + 92, c.accent(), false);
        }

        // Manuelle Auswahl
        sectionLabel(g, Component.translatable("bidding.calibration.method2"), leftX, py + 152, c.gold());

        // Render Tip at bottom
        int footerY = py + ph - 24;
        // The tip sits 5 px below footerY, on the left side of the same row as the close button.
        g.text(font, Component.translatable("bidding.calibration.tip").getString(), leftX, footerY + 5, 0xFF64748B, false);

        // Draw vanilla widgets
        renderWidgets(g, mouseX, mouseY, delta);

        // Draw custom Toast/Popup notifications
        long now = System.currentTimeMillis();
        // pct runs from 1 down to 0 over the 4500 ms lifetime. For example, 1125 ms after the
        // toast was set, pct is 0.75.
        if (detectedNotification != null && now - notificationTime < 4500) {
            long passed = now - notificationTime;
            float pct = 1.0f - (passed / 4500.0f);
            
            // The toast is 24 px wider than its text, centred horizontally, and placed 48 px above
            // the panel bottom so it stays above the footer row.
            int notifW = font.width(detectedNotification) + 24;
            int nx = px + (pw - notifW) / 2;
            int ny = py + ph - 48;
            
            // Draw notification card
            int accent = (detectedNotification.contains("✔")) ? c.success() 
                          : (detectedNotification.contains("⏳") ? c.gold() : c.accent());
            
            UiDraw.roundRect(g, nx, ny, notifW, 20, 0xF00A0A16);
            UiDraw.roundOutline(g, nx, ny, notifW, 20, accent);
            g.fill(nx + 1, ny + 1, nx + notifW - 1, ny + 2, 0x44FFFFFF); // top shine line
            
            // Progress line countdown at the bottom of the toast
            int barW = (int) (notifW * pct);
            // The bar's right edge is clamped to at least nx+2, so the fill is never inverted.
            // With notifW 200 and pct 0.75, barW is 150 and the bar spans nx+2 to nx+148.
            g.fill(nx + 2, ny + 17, nx + Math.max(2, barW - 2), ny + 19, accent);
            
            UiDraw.centered(g, font, Component.literal(detectedNotification), nx + notifW / 2, ny + 5, 0xFFFFFFFF);
        }
    }

    /**
     * Premium cinematic preset button containing subtitle examples inside.
     */
    public static class PresetButton extends ModernButton {
        /**
         * An example of the message format, drawn in grey under the button title.
         */
        private final Component subtitle;
        private final boolean isCurrent;

        public PresetButton(int x, int y, int width, int height,
                            Component title, Component subtitle, boolean isCurrent,
                            Consumer<ModernButton> action) {
            // The current preset uses the SELECTED variant; every other preset uses PRIMARY.
            super(x, y, width, height, title,
                    isCurrent ? ModernButton.Variant.SELECTED : ModernButton.Variant.PRIMARY, action);
            this.subtitle = subtitle;
            this.isCurrent = isCurrent;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            // The base button is drawn first, so the subtitle and badge appear on top of it.
            super.extractContents(g, mouseX, mouseY, delta);

            int x = getX();
            int y = getY();
            int w = getWidth();
            int h = getHeight();
            // The font is taken from the client instance, because this static nested class has no
            // access to the screen's font field.
            Font f = Minecraft.getInstance().font;

            // Draw subtitle under the title
            if (subtitle != null) {
                g.text(f, subtitle, x + 10, y + 16, 0xFF94A3B8, false);
            }

            // If it's the active preset, draw a round "ACTIVE" check badge on the right
            if (isCurrent) {
                Component badge = Component.translatable("bidding.calibration.active");
                int bw = f.width(badge) + 10;
                // The badge is right-aligned 8 px inside the button edge, and its width is the
                // text width plus 10, which leaves 5 px of padding on each side.
                int bx = x + w - bw - 8;
                // The badge is 14 px high and centred vertically. For a 28 px preset button, by =
                // y + 7.
                int by = y + (h - 14) / 2;

                int green = ModConfig.get().success();
                UiDraw.roundRect(g, bx, by, bw, 14, UiDraw.withAlpha(green, 0x33));
                UiDraw.roundOutline(g, bx, by, bw, 14, green);
                g.text(f, badge, bx + 5, by + 3, green, true);
            }
        }
    }
}
