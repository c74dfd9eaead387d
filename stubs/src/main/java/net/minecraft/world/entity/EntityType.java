// Stand-in for the entity type registry entries (EntityType), written for this project's stand-in host.
package net.minecraft.world.entity;

public final class EntityType<T extends Entity> {
    public static final EntityType<Entity> PLAYER = new EntityType<>("player");
    public static final EntityType<Entity> WOLF = new EntityType<>("wolf");

    private final String id;

    private EntityType(String id) { this.id = id; }

    @Override public String toString() { return "minecraft:" + id; }
}
