package com.wellaren.data;

/**
 * A web module's content: Type "Link" with a URL as Data, or any other type with inline HTML.
 */
public final class Web {
    public long ModuleId;
    public String Type;
    public String Data;

    public String getType() {
        return this.Type;
    }

    public String getData() {
        return this.Data;
    }
}
