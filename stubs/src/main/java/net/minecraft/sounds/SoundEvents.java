// Stand-in for the built-in sound events the mod plays (SoundEvents), written for this project's stand-in host.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent BEACON_ACTIVATE = event("block.beacon.activate");
    public static final SoundEvent BELL_BLOCK = event("block.bell.use");
    public static final SoundEvent PLAYER_LEVELUP = event("entity.player.levelup");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = event("ui.toast.challenge_complete");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = holder("block.note_block.bass");
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = holder("block.note_block.chime");
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = holder("block.note_block.hat");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = holder("block.note_block.pling");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = holder("ui.button.click");

    private SoundEvents() { }

    private static SoundEvent event(String path) { return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path)); }
    /**
     * Wraps each event in a direct holder outside any registry, whereas the game's sound holders
     * are registered references.
     */
    private static Holder<SoundEvent> holder(String path) { return Holder.direct(event(path)); }
}
