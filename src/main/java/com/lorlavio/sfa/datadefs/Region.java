/*
 * Entity carrying an id_region value held apart from its BasicEntity id.
 */
package com.lorlavio.sfa.datadefs;

public class Region extends BasicEntity {
    public int id_region;

    public Region(int id_region, int id, String name, boolean active){
        super(id,name, active);
        this.id_region = id_region;
    }
}
