package com.selnovio.sor;

/**
 * One display row of a SOR trace: a localized name, a formatted value and its unit (null when the
 * value has none).
 */
public class SorParameter {
    public final String name;
    public final String value;
    public final String unit;

    public SorParameter(String name, String value, String unit) {
        this.name = name;
        this.value = value;
        this.unit = unit;
    }
}
