// Stand-in for DataFixerUpper's JsonOps (com.mojang.serialization.JsonOps), written for this project's stand-in host.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}
}
