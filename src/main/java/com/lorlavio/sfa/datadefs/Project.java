/*
 * Project definition with its id, name, client, options and field settings. The constructor does
 * not set invoice_options, so it stays null until assigned.
 */
package com.lorlavio.sfa.datadefs;

public class Project {
    public int id;
    public String name;
    public int id_client;
    public ProjectOptions options;
    public ProjectField[] fields;
    public ProjectInvoiceOptions invoice_options;

    public Project(int id, String name, int id_client, ProjectOptions options, ProjectField[] fields) {
        this.id = id;
        this.name = name;
        this.id_client = id_client;
        this.options = options;
        this.fields = fields;
    }

    /**
     * Returns only the name, so anything that calls toString shows the project name.
     */
    @Override
    public String toString() {
        return name;
    }
}
