// Stand-in for authlib's GameProfile (com.mojang.authlib.GameProfile), written for this project's stand-in host.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
