// Stand-in for DataFixerUpper's DynamicOps (com.mojang.serialization.DynamicOps), written for this project's stand-in host.
package com.mojang.serialization;

/** A serialized form; the stand-in knows one, JSON, and wrappers that hand on to it. */
public interface DynamicOps<T> {
    default DynamicOps<T> plain() { return this; }
}
