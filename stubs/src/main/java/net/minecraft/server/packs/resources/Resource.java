// Stand-in for a resource pack file (Resource), written for this project's stand-in host.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier opener;

    public Resource(IoSupplier opener) { this.opener = opener; }

    public InputStream open() throws IOException { return opener.get(); }

    @FunctionalInterface
    public interface IoSupplier { InputStream get() throws IOException; }
}
