// Stand-in for the text field widget (EditBox), written for this project's stand-in host.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;
import org.lwjgl.glfw.GLFW;

/** A working single-line text field: value, cursor, selection, max length, filter, responder, hint. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos, highlightPos;
    private boolean bordered = true, editable = true;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;
    private Component hint;
    private int textColor = 0xFFE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (text == null || !filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) { value = value.substring(0, maxLength); onValueChange(); }
        setCursorPosition(cursorPos);
    }

    public int getMaxLength() { return maxLength; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean isEditable() { return editable; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public boolean isBordered() { return bordered; }
    public void setTextColor(int color) { this.textColor = color; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public int getCursorPosition() { return cursorPos; }
    public String getHighlighted() { return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos)); }

    private void onValueChange() { if (responder != null) responder.accept(value); }

    public void setCursorPosition(int pos) { cursorPos = Math.max(0, Math.min(value.length(), pos)); }
    public void setHighlightPos(int pos) { highlightPos = Math.max(0, Math.min(value.length(), pos)); }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) setHighlightPos(cursorPos);
    }

    public void moveCursor(int delta, boolean select) { moveCursorTo(cursorPos + delta, select); }
    public void moveCursorToStart(boolean select) { moveCursorTo(0, select); }
    public void moveCursorToEnd(boolean select) { moveCursorTo(value.length(), select); }

    /** Replaces the selection with the text (control characters and section signs dropped), within the max length. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        StringBuilder clean = new StringBuilder();
        text.codePoints().filter(StringUtil::isAllowedChatCharacter).forEach(clean::appendCodePoint);
        String add = clean.toString();
        int room = maxLength - value.length() + (end - start);
        if (add.length() > room) add = add.substring(0, Math.max(0, room));
        String next = value.substring(0, start) + add + value.substring(end);
        if (!filter.test(next)) return;
        boolean changed = !next.equals(value);
        value = next;
        moveCursorTo(start + add.length(), false);
        if (changed) onValueChange();
    }

    private void deleteChars(int delta) {
        if (cursorPos != highlightPos) { insertText(""); return; }
        int from = Math.max(0, Math.min(cursorPos, cursorPos + delta)), to = Math.min(value.length(), Math.max(cursorPos, cursorPos + delta));
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(from, false);
        onValueChange();
    }

    public boolean canConsumeInput() { return isVisible() && isFocused() && editable; }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        boolean shift = event.hasShiftDown();
        // Handles only select-all, Backspace, Delete, the arrows, Home and End; the game's field
        // also handles the Ctrl+C, Ctrl+X and Ctrl+V clipboard keys, Ctrl word jumps and word
        // deletion.
        if (event.hasControlDown() && event.key() == GLFW.GLFW_KEY_A) { moveCursorToEnd(false); setHighlightPos(0); return true; }
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> moveCursor(-1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCursor(1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursorToStart(shift);
            case GLFW.GLFW_KEY_END -> moveCursorToEnd(shift);
            default -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput() || !StringUtil.isAllowedChatCharacter(event.codepoint())) return false;
        insertText(event.codepointAsString());
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int textX = getX() + (bordered ? 4 : 0);
        // Places the cursor by a fixed Font.CHAR_WIDTH per character and never extends a
        // selection; the game's field measures real glyph widths from its scroll offset and
        // extends the selection when Shift is held.
        moveCursorTo((int) Math.round((event.x() - textX) / Font.CHAR_WIDTH), false);
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (!isVisible()) return;
        int tx = getX() + (isBordered() ? 4 : 0), ty = getY() + (getHeight() - 8) / 2;
        // Draws only the plain text or the hint, with no border, cursor, selection or scrolling,
        // and shows the hint even while focused; the game's field draws all of those and hides the
        // hint while focused.
        if (!value.isEmpty()) g.text(font, value, tx, ty, textColor, true);
        else if (hint != null) g.text(font, hint, tx, ty, textColor, false);
    }
}
