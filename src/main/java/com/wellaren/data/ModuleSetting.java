/*
 * One entry of the app data's ModuleSettings list: a module Guid and its IsShowAd flag.
 */
package com.wellaren.data;

public final class ModuleSetting {
    public String Guid;
    public boolean IsShowAd;
}
