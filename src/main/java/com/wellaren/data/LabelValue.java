/*
 * Holds one label and its value as two public strings, with no behavior.
 */
package com.wellaren.data;

public final class LabelValue {
    public String label;
    public String value;
}
