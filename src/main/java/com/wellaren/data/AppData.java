package com.wellaren.data;

import java.util.List;

/**
 * The bundled app data file, assets/app.json.
 */
public final class AppData {
    public Theme Theme;
    public List<Module> Modules;
    public List<Web> Webs;
    public List<ModuleSetting> ModuleSettings;
}
