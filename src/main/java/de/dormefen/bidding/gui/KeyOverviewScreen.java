/*
 * Lists the key bindings whose names start with key.bidding, with per-row buttons to restore the
 * default or unbind, a conflict summary, and wheel paging. init gathers the bindings and builds
 * row buttons only for the window of visible rows starting at scroll. Scrolling moves that window
 * and rebuilds the widgets. Every change goes through applyChange, which refreshes the key lookup,
 * saves the options and rebuilds. renderContent recomputes conflicts for each shown binding on
 * every frame, so the colours follow changes made elsewhere.
 */
package de.dormefen.bidding.gui;

import com.mojang.blaze3d.platform.InputConstants;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.render.UiDraw;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Overview of the mod's controls inside the unified panel shell: every
 * {@code key.bidding.*} binding with inline reset/clear buttons, live
 * conflict detection (same keys appearing in bindings elsewhere), a table-style
 * row rhythm and a scrollbar-free wheel scroll for many bindings. All changes
 * apply and save immediately. The "everything" variant is Minecraft's own key
 * screen, one button away.
 */
public final class KeyOverviewScreen extends BiddingScreen {

    /**
     * Vertical pitch of one list row; the buttons and chips inside a row are 14 px tall.
     */
    private static final int ROW_H = 17;

    /**
     * Refilled on every init, so bindings that were added or renamed appear after a rebuild.
     */
    private final List<KeyMapping> keys = new ArrayList<>();
    /**
     * Index of the first binding shown, kept within 0..size - visible.
     */
    private int scroll;
    private int listTop;
    private int listBottom;
    private int visible;
    /**
     * Left edge of the key chip, computed in init and shared with renderContent so the chip and
     * the row buttons never overlap.
     */
    private int chipX;

    public KeyOverviewScreen(@Nullable Screen parent) {
        super(Component.translatable("bidding.keys.title"), parent);
    }

    /** Other bindings (non-debug) that would trigger together with {@code mine}. */
    private List<KeyMapping> conflicts(KeyMapping mine) {
        List<KeyMapping> result = new ArrayList<>();
        if (mine.isUnbound()) return result;
        for (KeyMapping other : minecraft.options.keyMappings) {
            if (other == mine || other.isUnbound() || other.getName().startsWith("key.debug.")) continue;
            if (other.same(mine)) result.add(other);
        }
        return result;
    }

    /**
     * Rebuilds the lookup from keys to bindings so the change takes effect, writes the options
     * file, and rebuilds the widgets so the enabled states update.
     */
    private void applyChange() {
        KeyMapping.resetMapping();
        minecraft.options.save();
        rebuildWidgets();
    }

    @Override
    protected void init() {
        layoutPanel(480, 300);
        keys.clear();
        for (KeyMapping k : minecraft.options.keyMappings) {
            if (k.getName().startsWith("key.bidding")) keys.add(k);
        }

        listTop = py + 40;
        listBottom = py + ph - 52;
        // With a 300 px panel the list spans 208 px, giving 12 rows; at least 3 rows are always
        // reserved.
        visible = Math.max(3, (listBottom - listTop) / ROW_H);
        // Re-clamps a scroll kept from before a rebuild. For example, with 15 bindings and 12
        // visible, the largest valid value is 3.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, keys.size() - visible)));

        int btnW = 40;
        int right = px + pw - 12;
        int chipW = 92;
        // Key chip sits left of the two row buttons and must never be covered by them.
        chipX = right - 2 * btnW - 6 - 4 - chipW;

        // Rows stop at whichever comes first, the window size or the end of the list.
        for (int i = 0; i < visible && i + scroll < keys.size(); i++) {
            KeyMapping k = keys.get(i + scroll);
            int y = listTop + i * ROW_H;
            // Disabled when the binding already uses its default key; the tooltip names that
            // default key.
            addRenderableWidget(new ModernButton(right - 2 * btnW - 2, y, btnW, 14,
                            Component.translatable("bidding.keys.default"), ModernButton.Variant.NEUTRAL, b -> {
                        k.setKey(k.getDefaultKey());
                        applyChange();
                    }).enabled(!k.isDefault())
                    .tooltip(Component.translatable("bidding.keys.default.tooltip",
                            k.getDefaultKey().getDisplayName())));
            addRenderableWidget(new ModernButton(right - btnW, y, btnW, 14,
                            Component.translatable("bidding.keys.free"), ModernButton.Variant.NEUTRAL, b -> {
                        // Setting the key to the unknown input leaves the binding unbound; this
                        // button is disabled once the binding is already unbound.
                        k.setKey(InputConstants.UNKNOWN);
                        applyChange();
                    }).enabled(!k.isUnbound())
                    .tooltip(Component.translatable("bidding.keys.free.tooltip")));
        }

        // Panel footer: reset + jumps, with Done as the clear way out.
        int by = py + ph - 24;
        int gap = 6;
        // Three equal columns. Done takes whatever width is left, so rounding leftovers go to it.
        // With pw 480, each column is 148 px.
        int actionW = (pw - 24 - 2 * gap) / 3;
        addRenderableWidget(new ModernButton(px + 12, by, actionW, 18,
                        Component.translatable("bidding.keys.reset_all"), ModernButton.Variant.WARNING, b -> {
                    // Resets only this screen's bindings, and only after the confirm step.
                    for (KeyMapping k : keys) k.setKey(k.getDefaultKey());
                    applyChange();
                })
                .confirm(Component.translatable("bidding.button.confirm"))
                .tooltip(Component.translatable("bidding.keys.reset_all.tooltip")));
        addRenderableWidget(new ModernButton(px + 12 + actionW + gap, by, actionW, 18,
                        Component.translatable("bidding.keys.vanilla"), ModernButton.Variant.PRIMARY,
                        b -> minecraft.gui.setScreen(new KeyBindsScreen(this, minecraft.options)))
                .tooltip(Component.translatable("bidding.keys.vanilla.tooltip")));
        addRenderableWidget(new ModernButton(px + 12 + (actionW + gap) * 2, by, pw - 24 - (actionW + gap) * 2, 18,
                        Component.translatable("bidding.button.done"), ModernButton.Variant.SUCCESS, b -> onClose()));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (keys.size() > visible) {
            // Moves one row per wheel event using only the sign, so scrolling up shows earlier
            // rows. The event is consumed even at either end while the list overflows.
            int next = Math.max(0, Math.min(keys.size() - visible, scroll - (int) Math.signum(scrollY)));
            if (next != scroll) {
                scroll = next;
                rebuildWidgets();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ModConfig c = ModConfig.get();
        UiDraw.panel(g, px, py, pw, ph);
        g.text(font, Component.literal("\u2328 ").append(Component.translatable("bidding.keys.title"))
                .withStyle(ChatFormatting.BOLD), px + 12, py + 10, c.text(), true);
        drawPlaque(g, px + pw - 10, py + 7);

        // Conflict summary.
        int conflicting = 0;
        // Counts bindings that have at least one conflict, not conflicting pairs.
        for (KeyMapping k : keys) if (!conflicts(k).isEmpty()) conflicting++;
        Component status = conflicting == 0
                ? Component.translatable("bidding.keys.no_conflicts")
                : Component.translatable("bidding.keys.conflicts", conflicting);
        // The width limit is divided by the 0.8 draw scale, so the text fits pw - 24 after it is
        // scaled down.
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, status, Math.round((pw - 24) / 0.8f)), px + 12, py + 24,
                0.8f, conflicting == 0 ? c.success() : c.danger(), false);

        int right = px + pw - 12;
        for (int i = 0; i < visible && i + scroll < keys.size(); i++) {
            KeyMapping k = keys.get(i + scroll);
            int y = listTop + i * ROW_H;
            List<KeyMapping> conflicts = conflicts(k);
            boolean hasConflict = !conflicts.isEmpty();

            // Table-style rhythm: zebra stripes.
            if (i % 2 == 0) UiDraw.roundRect(g, px + 8, y - 1, pw - 16, ROW_H - 1, 0x16FFFFFF);

            Component name = Component.translatable(k.getName());
            // Row names are ellipsized to end 6 px before the chip; a name turns the danger colour
            // when its binding conflicts.
            g.text(font, UiDraw.ellipsize(font, name, chipX - px - 20), px + 14, y + 3,
                    hasConflict ? c.danger() : c.text(), false);

            Component keyName = k.isUnbound() ? Component.translatable("bidding.keys.unbound")
                    : k.getTranslatedKeyMessage();
            int chipW = 92;
            // Chip colour priority: conflict, then unbound, then default (accent), otherwise a
            // changed key (gold).
            int chipColor = hasConflict ? c.danger()
                    : k.isUnbound() ? c.muted()
                    : k.isDefault() ? c.accent() : c.gold();
            UiDraw.roundRect(g, chipX, y, chipW, 14, UiDraw.withAlpha(chipColor, 0x28));
            UiDraw.roundOutline(g, chipX, y, chipW, 14, UiDraw.withAlpha(chipColor, 0xA0));
            UiDraw.scaledCentered(g, font, UiDraw.ellipsize(font, keyName, Math.round((chipW - 6) / 0.85f)),
                    chipX + chipW / 2f, y + 3.5f, 0.85f, k.isUnbound() ? c.muted() : 0xFFFFFFFF);

            // Hovering the chip shows the binding name, whether it uses its default, and one red
            // line per conflicting binding.
            if (UiDraw.inside(mouseX, mouseY, chipX, y, chipW, 14)) {
                List<Component> tip = new ArrayList<>();
                tip.add(name.copy().withStyle(ChatFormatting.BOLD));
                tip.add(Component.translatable(k.isDefault()
                                ? "bidding.keys.is_default" : "bidding.keys.not_default",
                        k.getDefaultKey().getDisplayName()).withStyle(ChatFormatting.GRAY));
                for (KeyMapping other : conflicts) {
                    tip.add(Component.translatable("bidding.keys.conflict_with",
                            Component.translatable(other.getName())).withStyle(ChatFormatting.RED));
                }
                g.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
            }
        }
        // Only shown when the list overflows, for example "▲▼ 4–15 / 15".
        if (keys.size() > visible) {
            UiDraw.scaled(g, font, Component.literal("\u25b2\u25bc " + (scroll + 1) + "\u2013"
                    + Math.min(keys.size(), scroll + visible) + " / " + keys.size()),
                    right - 90, py + 26, 0.7f, c.muted(), false);
        }

        UiDraw.scaled(g, font, UiDraw.ellipsize(font,
                Component.translatable("bidding.keys.hint"), Math.round((pw - 24) / 0.7f)),
                px + 12, py + ph - 42, 0.7f, c.muted(), false);
        renderWidgets(g, mouseX, mouseY, partialTick);
        drawToast(g, px + pw / 2, py + ph - 52);
    }
}
