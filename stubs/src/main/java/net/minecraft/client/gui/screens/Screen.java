// Stand-in for the screen base class (Screen), written for this project's stand-in host.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Keeps widgets and routes input to them like the game does: clicks to the children, keys and text to the focused one. */
public abstract class Screen implements GuiEventListener, Renderable {
    protected final Component title;
    public Minecraft minecraft;
    public Font font;
    public int width, height;
    protected final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Called by the host when the screen opens or the window is resized. */
    public void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft != null && minecraft.font != null ? minecraft.font : new Font();
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() { }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused((GuiEventListener) null);
        init();
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof Renderable r) renderables.remove(r);
        children.remove(widget);
        if (focused == widget) setFocused((GuiEventListener) null);
    }

    public List<? extends GuiEventListener> children() { return children; }
    public List<Renderable> renderables() { return renderables; }

    public GuiEventListener getFocused() { return focused; }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    @Override public void setFocused(boolean f) { }
    @Override public boolean isFocused() { return true; }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        dragging = false;
        return focused != null && focused.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Offers the scroll to each child under the mouse until one handles it; the game's screen
        // gives it only to the first child under the mouse.
        for (GuiEventListener child : List.copyOf(children))
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Only Escape is handled here; the game's screen also moves focus between widgets with Tab
        // and the arrow keys.
        return focused != null && focused.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    public boolean shouldCloseOnEsc() { return true; }
    public void onClose() { minecraft.setScreen(null); }
    public void tick() { }
    public void added() { }
    public void removed() { }
    public boolean isPauseScreen() { return true; }

    /** Draws the widgets; the host calls {@link #extractBackground} first. */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        for (Renderable r : List.copyOf(renderables)) r.extractRenderState(g, mouseX, mouseY, delta);
    }

    /**
     * These three draw nothing in this stub; the game's screen draws a background here, such as a
     * panorama or a blurred, darkened view of the world.
     */
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) { }
    protected void extractPanorama(GuiGraphicsExtractor g, float delta) { }
    protected void extractBlurredBackground(GuiGraphicsExtractor g) { }
}
