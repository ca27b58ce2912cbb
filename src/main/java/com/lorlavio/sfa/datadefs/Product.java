/*
 * Catalogue product entity holding price, VAT, EAN, image and text attributes for a client. The
 * two long constructors differ only in setting description. The short one sets just id, name and
 * active.
 */
package com.lorlavio.sfa.datadefs;

public class Product extends BasicEntity {
    public int is_marked = 0;
    public int unit;
    public int id_client;
    public int id_report;
    public String ean;
    public float base_price;
    public byte vat;
    public String img;
    /**
     * img_mtime and imgFileName are set by no constructor. description is set only by the
     * constructor that takes it and otherwise stays null.
     */
    public long img_mtime = 0;
    public String imgFileName = null;
    public String description = null;
    /**
     * These empty-string defaults survive only with the three-argument constructor. The long
     * constructors overwrite them with whatever is passed, including null.
     */
    public String trademark = "";
    public String category = "";

    public Product(int id, String name, int id_client, int unit, String ean, float base_price, byte vat, boolean active, String img, String trademark,String category) {
        super(id, name, active);
        this.id_client = id_client;
        this.unit = unit;
        this.ean = ean;
        this.base_price = base_price;
        this.vat = vat;
        this.img = img;
        this.trademark = trademark;
        this.category = category;
    }

    public Product(int id, String name, int id_client, int unit, String ean, float base_price, byte vat, boolean active, String img, String description, String trademark,String category) {
        super(id, name, active);
        this.id_client = id_client;
        this.unit = unit;
        this.ean = ean;
        this.base_price = base_price;
        this.vat = vat;
        this.img = img;
        this.description = description;
        this.trademark = trademark;
        this.category = category;
    }

    public Product(int id, String name, boolean active) {
        super(id, name, active);
    }
}
