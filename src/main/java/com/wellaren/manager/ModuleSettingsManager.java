package com.wellaren.manager;

import com.wellaren.data.ModuleSetting;

import java.util.List;

public final class ModuleSettingsManager {
    private final List<ModuleSetting> settings;

    public ModuleSettingsManager(final List<ModuleSetting> settings) {
        this.settings = settings;
    }

    /**
     * A module without settings of its own gets the defaults, with no ad.
     */
    public ModuleSetting getByGuid(final String guid) {
        for (ModuleSetting setting : this.settings) {
            if (setting.Guid.equals(guid)) {
                return setting;
            }
        }
        return new ModuleSetting();
    }
}
