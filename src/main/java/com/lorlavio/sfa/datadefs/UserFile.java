/*
 * Public-field record of one repository file: id, name, description, size, project id and name,
 * category id and name, a modification time string and a URL. The full constructor copies each
 * argument unchanged.
 */
package com.lorlavio.sfa.datadefs;

public class UserFile {
    public int id_repofile;
    public String rf_name;
    public String rf_desc;
    public int rf_size;
    public int id_project;
    public String p_name;
    public int id_filecategory;
    public String fc_name;
    public String mtime;
    public String rf_url;

    public UserFile(int id_repofile, String rf_name, String rf_desc, int rf_size, int id_project, String p_name, int id_filecategory, String fc_name, String mtime, String rf_url) {
        this.id_repofile = id_repofile;
        this.rf_name = rf_name;
        this.rf_desc = rf_desc;
        this.rf_size = rf_size;
        this.id_project = id_project;
        this.p_name = p_name;
        this.id_filecategory = id_filecategory;
        this.fc_name = fc_name;
        this.mtime = mtime;
        this.rf_url = rf_url;
    }
    /**
     * Leaves ints at 0 and strings null so the fields can be filled one at a time.
     */
    public UserFile() {}
}
