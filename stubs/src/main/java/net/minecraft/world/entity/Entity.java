// Stand-in for an entity in the world (Entity), written for this project's stand-in host.
package net.minecraft.world.entity;

public class Entity {
    public Entity() { }
}
