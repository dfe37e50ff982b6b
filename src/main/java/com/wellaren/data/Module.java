package com.wellaren.data;

/**
 * One entry of the drawer: Type "Web" or "Forum"; Url is a forum's server.
 */
public final class Module {
    public long Id;
    public String Guid;
    public String Title;
    public String Type;
    public String Url;

    public long getId() {
        return this.Id;
    }

    public String getGuid() {
        return this.Guid;
    }

    public String getTitle() {
        return this.Title;
    }

    public String getType() {
        return this.Type;
    }
}
