package com.lorlavio.sfa.datadefs;

/**
 * BasicEntity that also records its parent province id; id, name and enabled go to BasicEntity.
 */
public class Subprovince extends BasicEntity {
    public int id_province;

    public Subprovince(int id_province, int id, String name, boolean enabled) {
        super(id, name, enabled);
        this.id_province = id_province;
    }
}
