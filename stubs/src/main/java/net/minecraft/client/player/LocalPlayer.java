// Stand-in for the game's player (net.minecraft.client.player.LocalPlayer), written for this project's stand-in host:
// a name, a position with a view direction and an inventory whose selected slot is the main hand.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    /**
     * A fixed eye height here; the game's depends on the pose, such as crouching.
     */
    private static final double EYE_HEIGHT = 1.62;
    private final String name;
    private final Inventory inventory = new Inventory();
    public double x, y, z;
    private float yRot, xRot;

    public LocalPlayer(String name) {
        this.name = name;
    }

    public Component getName() { return Component.literal(name); }

    public String getScoreboardName() { return name; }

    public Inventory getInventory() { return inventory; }

    public ItemStack getMainHandItem() { return inventory.getItem(inventory.getSelectedSlot()); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public float getYRot() { return yRot; }

    public Vec3 getEyePosition() { return new Vec3(x, y + EYE_HEIGHT, z); }

    /**
     * partialTick is ignored here, unlike the game, which interpolates between the last and
     * current tick.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    public Vec3 getViewVector(float partialTick) {
        double yaw = Math.toRadians(-yRot), pitch = Math.toRadians(-xRot);
        double cos = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cos, Math.sin(pitch), Math.cos(yaw) * cos);
    }
}
