// Stand-in for a typed character (CharacterEvent), written for this project's stand-in host.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
    public CharacterEvent(int codepoint) { this(codepoint, 0); }
    public String codepointAsString() { return Character.toString(codepoint); }
}
