package com.lorlavio.sfa.datadefs;

/**
 * BasicEntity that also records its parent region id; id, name and enabled go to BasicEntity.
 */
public class Subregion extends BasicEntity {
    public int id_region;

    public Subregion(int id_region, int id, String name, boolean enabled) {
        super(id, name, enabled);
        this.id_region = id_region;
    }
}
