// Stand-in for DataFixerUpper's Codec (com.mojang.serialization.Codec), written for this project's stand-in host:
// a value to and from JSON, the one form the stand-in ops know.
package com.mojang.serialization;

import com.google.gson.JsonElement;

public interface Codec<A> {
    DataResult<JsonElement> encodeJson(A value);

    DataResult<A> decodeJson(JsonElement json);

    @SuppressWarnings("unchecked")
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        if (!(ops.plain() instanceof JsonOps)) return DataResult.error("Only JSON is supported");
        try {
            return (DataResult<T>) encodeJson(value);
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e.getMessage()));
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        if (!(ops.plain() instanceof JsonOps) || !(input instanceof JsonElement json))
            return DataResult.error("Only JSON is supported");
        try {
            return decodeJson(json);
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e.getMessage()));
        }
    }
}
