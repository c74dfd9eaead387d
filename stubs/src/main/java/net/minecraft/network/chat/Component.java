// Stand-in for the game's Component (net.minecraft.network.chat.Component), written for this project's stand-in host.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: its own contents, a style and sibling parts; {@link #getString()} resolves translations. */
public interface Component {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().resolve());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents()).setStyle(getStyle());
        // Siblings are copied deeply here; the game's copy puts the same sibling objects in a new
        // list.
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    default FormattedCharSequence getVisualOrderText() {
        // Styles are dropped here; the game's sequence keeps each part's style.
        return FormattedCharSequence.of(getString());
    }

    /** Hands each part with its resolved style to the consumer until it returns a value. */
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style own = merge(getStyle(), parent);
        Optional<T> result = consumer.accept(own, getContents().resolve());
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer, own);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    private static Style merge(Style child, Style parent) {
        // The game merges more fields than these five, such as underline and font.
        return new Style(child.color() != null ? child.color() : parent.color(),
                child.bold() != null ? child.bold() : parent.bold(),
                child.italic() != null ? child.italic() : parent.italic(),
                child.strikethrough() != null ? child.strikethrough() : parent.strikethrough(),
                child.hoverEvent() != null ? child.hoverEvent() : parent.hoverEvent());
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text));
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent empty() {
        return literal("");
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
