package com.lorlavio.sfa.datadefs;

public class QuestionOption {
    /**
     * _id and id always start equal.
     */
    public int _id; // musi byc wartosc _id z uwagi na strukture Question Activity trzymajaca wartosci jako spinner_adapter_item
    public String name;
    public int id;
    public QuestionOption(int id, String name) {

        _id = id;
        this.id = id;
        this.name = name;
    }
    /**
     * The adapter shows the option name.
     */
    public String toString()
    {
        return name;
    }
}
