package com.lorlavio.sfa.datadefs;

/**
 * Pairs an item id with a float quantity, so amounts may be fractional.
 */
public class StoreItem {
    public int id;
    public float qty;

    public StoreItem(int id, float qty) {
        this.id = id;
        this.qty = qty;
    }
}
