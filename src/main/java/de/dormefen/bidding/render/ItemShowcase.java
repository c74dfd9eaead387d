package de.dormefen.bidding.render;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.config.ModConfig;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Hingucker: ein Item dreht sich langsam im Panel, in echtem 3D.
 * Rendering ueber die PIP-Pipeline (eigener Subframe).
 * Alles reflection-/try-geschuetzt: hinter jedem Schritt steht der 2D-Fallback.
 */
public final class ItemShowcase {
    private static Field guiRenderStateField;
    private static boolean lookupDone;
    /**
     * Once set, this stays true for the rest of the process. Nothing resets it.
     */
    private static boolean disabled3d;

    private ItemShowcase() {
    }

    public static void draw(GuiGraphicsExtractor g, ItemStack stack, int x, int y, int size,
                            long timeMs) {
        if (stack == null || stack.isEmpty() || size <= 0) {
            return;
        }
        // Gemaechlich 360° alle 6 Sekunden.
        float yaw = (timeMs % 6000L) / 6000f * 360f;
        // Sanftes Auf-und-Ab.
        y += Math.round(Math.sin(timeMs / 650.0) * Math.max(1, size / 32));

        // If 3D is off in the config, already disabled, or submit3d declines, the 2D path draws
        // instead.
        if (ModConfig.get().render3dItem && !disabled3d && submit3d(g, stack, x, y, size, yaw)) {
            return;
        }
        draw2d(g, stack, x, y, size, yaw);
    }

    /** PIP-Weg: Item in eigenen Subframe rendern, der dann ins GUI uebernommen wird. */
    private static boolean submit3d(GuiGraphicsExtractor g, ItemStack stack, int x, int y,
                                    int size, float yaw) {
        GuiRenderState renderState = guiRenderState(g);
        if (renderState == null) {
            return false;
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            // FIXED statt GUI-Kontext; die Kippung fuer Blockmodelle kommt ueber den Render-State dazu.
            TrackingItemStackRenderState item = new TrackingItemStackRenderState();
            mc.getItemModelResolver().updateForTopItem(item, stack,
                ItemDisplayContext.FIXED, mc.level, null, 0);
            // A missing model falls back to 2D without disabling 3D, so other items still try 3D.
            if (item.isEmpty()) {
                return false; // kein Modell: 2D-Fallback uebernimmt.
            }
            // Blockmodelle leicht kippen, damit die Oberseite sichtbar wird.
            float tilt = item.usesBlockLight() ? 22f : 0f;
            renderState.addPicturesInPictureState(new SpinningItemRenderState(
                item, yaw, tilt, x, y, x + size, y + size, size * 0.62f));
            return true;
        } catch (RuntimeException e) {
            disable3d(e);
            return false;
        }
    }

    private static void draw2d(GuiGraphicsExtractor g, ItemStack stack, int x, int y, int size,
                               float yaw) {
        // 2D-Fallback: Drehung per horizontalem Stauchen angedeutet; Item fuellt ~80% der Flaeche.
        float scale = size / 16f * 0.8f;
        float squash = (float) Math.cos(Math.toRadians(yaw)); // Flachdreh: Item wird "duenn"
        if (Math.abs(squash) < 0.04f) {
            // The sign is kept so the back half still mirrors. Clamping to 0.04 keeps the item
            // from collapsing to a zero-width scale.
            squash = squash < 0 ? -0.04f : 0.04f;
        }
        g.pose().pushMatrix();
        // Identity discards the caller's pose, so x and y are taken as absolute GUI coordinates.
        g.pose().identity();
        g.pose().translate(x + size / 2f, y + size / 2f);
        g.pose().scale(scale * squash, scale);
        // This centres the 16 px item model on the pivot.
        g.pose().translate(-8f, -8f);
        g.item(stack, 0, 0);
        g.pose().popMatrix();
    }

    /** Schaltet das 3D-Rendering fuer den Rest der Session ab. */
    static void disable3d(Throwable cause) {
        if (!disabled3d) {
            disabled3d = true;
            BiddingModClient.LOGGER.warn("[Bidding] 3D-Item-Rendering deaktiviert, nutze 2D-Fallback.", cause);
        }
    }

    private static GuiRenderState guiRenderState(GuiGraphicsExtractor g) {
        // The reflective search runs only once, even when it finds nothing. Without a matching
        // field, every call quietly uses 2D.
        if (!lookupDone) {
            lookupDone = true;
            // Feld nach Typ suchen statt nach Name.
            for (Field field : GuiGraphicsExtractor.class.getDeclaredFields()) {
                if (field.getType() == GuiRenderState.class) {
                    try {
                        field.setAccessible(true);
                        guiRenderStateField = field;
                    } catch (RuntimeException e) {
                        disable3d(e);
                    }
                    break;
                }
            }
        }
        if (guiRenderStateField == null) {
            return null;
        }
        try {
            return (GuiRenderState) guiRenderStateField.get(g);
        } catch (IllegalAccessException | RuntimeException e) {
            disable3d(e);
            return null;
        }
    }
}
