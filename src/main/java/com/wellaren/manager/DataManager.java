/*
 * Keeps the app data's module and web lists and finds entries in them by module id.
 */
package com.wellaren.manager;

import com.wellaren.data.Module;
import com.wellaren.data.Web;

import java.util.List;

/**
 * The modules of the app data and the content of its web modules.
 */
public final class DataManager {
    public final List<Module> modules;
    private final List<Web> webs;

    public DataManager(final List<Module> modules, final List<Web> webs) {
        this.modules = modules;
        this.webs = webs;
    }

    /**
     * A linear scan returning the first module with the id, or null when none has it; getWeb works
     * the same way on webs.
     */
    public Module getModule(final long moduleId) {
        for (Module module : this.modules) {
            if (module.Id == moduleId) {
                return module;
            }
        }
        return null;
    }

    public Web getWeb(final long moduleId) {
        for (Web web : this.webs) {
            if (web.ModuleId == moduleId) {
                return web;
            }
        }
        return null;
    }
}
