package com.lorlavio.sfa.datadefs;

// dane produktu promocyjnego
public class Promo {
    public int id_network;
    public String promotion_desc; // opis promocji
}
