// Stand-in for Mod Menu's ModMenuApi (com.terraformersmc.modmenu.api.ModMenuApi), written for this project's stand-in host.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
