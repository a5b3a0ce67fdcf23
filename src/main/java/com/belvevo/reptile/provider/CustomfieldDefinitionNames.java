/*
 * Defines the custom field definition type names as fourteen public static strings, each spelled
 * the same as its own field name, in upper case with underscores between words.
 */
package com.belvevo.reptile.provider;

/**
 * Names of the custom field definition types.
 */
public class CustomfieldDefinitionNames {
    public static String TEXT = "TEXT";
    public static String NUMBER = "NUMBER";
    public static String ENUMERATION = "ENUMERATION";
    public static String EMAIL = "EMAIL";
    public static String ADDRESS = "ADDRESS";
    public static String DATE_TIME = "DATE_TIME";
    public static String IMAGES = "IMAGES";
    public static String SIGNATURE = "SIGNATURE";
    public static String SKETCH = "SKETCH";
    public static String LABEL = "LABEL";
    public static String DIVIDER = "DIVIDER";
    public static String ENTITY_LOOKUP = "ENTITY_LOOKUP";
    public static String FILTER = "FILTER";
    /**
     * The only two-word type name besides DATE_TIME and ENTITY_LOOKUP.
     */
    public static String HIERARCHICAL_ENUMERATION = "HIERARCHICAL_ENUMERATION";
}
