/*
 * Base for models exposed with an id and a namespaced type name. getType builds the name lazily
 * and caches it, so SettingModel reports "Qnap:SettingModel".
 */
package com.zendavel.vwcp.template;

public abstract class ObjectModel {
    public static final String           NAMESPACE = "Qnap:";
    /**
     * A unique Object, so it can only be recognised by identity comparison.
     */
    public static final Object           UNSUPPORTED_PROPERTY = new Object();

    private String                       _id;
    private String                       _type;

    public String getId() {
        return _id;
    }

    protected void setId(String value) {
        _id = value;
    }

    public String getType() {

        if (_type == null) {
            _type = NAMESPACE + this.getClass().getSimpleName();
        }

        return _type;
    }

    public abstract Object getProperty(String propertyName);
}
