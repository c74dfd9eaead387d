// Stand-in for the platform helpers (Util), written for this project's stand-in host.
package net.minecraft.util;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

public final class Util {
    private Util() { }

    public static OS getPlatform() { return OS.HOST; }

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    /** The host opens nothing; it prints what would have been opened. */
    public enum OS {
        HOST;

        public void openPath(Path path) { Minecraft.out.accept("[open] " + path.toAbsolutePath()); }
    }
}
