/*
 * Setting for one form field named by code_name, flagging whether it is required and whether it is
 * disabled.
 */
package com.lorlavio.sfa.datadefs;

public class ProjectField {
    public String code_name;
    public boolean required;
    public boolean disabled;

    public ProjectField(String code_name, boolean required, boolean disabled) {
        this.code_name = code_name;
        this.required = required;
        this.disabled = disabled;
    }
}
