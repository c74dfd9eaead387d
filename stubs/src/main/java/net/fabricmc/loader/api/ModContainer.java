// Stand-in for Fabric Loader's ModContainer (net.fabricmc.loader.api.ModContainer), written for this project's stand-in host.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;

/** A loaded mod, described by its fabric.mod.json. */
public record ModContainer(JsonObject json) {
    public Metadata getMetadata() { return new Metadata(json); }

    public record Metadata(JsonObject json) {
        public String getId() { return json.get("id").getAsString(); }

        public String getName() { return json.has("name") ? json.get("name").getAsString() : getId(); }

        public Version getVersion() { return new Version(json.has("version") ? json.get("version").getAsString() : "0"); }
    }

    public record Version(String text) {
        public String getFriendlyString() { return text; }
    }
}
