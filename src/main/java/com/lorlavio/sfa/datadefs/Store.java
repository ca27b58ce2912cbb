/*
 * Groups store items into three arrays: products, pos and gratis.
 */
package com.lorlavio.sfa.datadefs;

public class Store {
    public StoreItem[] products;
    public StoreItem[] pos;
    public StoreItem[] gratis;
}
