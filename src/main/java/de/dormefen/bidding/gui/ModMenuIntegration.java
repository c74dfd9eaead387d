package de.dormefen.bidding.gui;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Sets the Mod Menu "gear" to the mod's settings. */
public final class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Mod Menu passes the parent screen, which the constructor reference receives.
        return BiddingSettingsScreen::new;
    }
}
