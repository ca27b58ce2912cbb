/*
 * Keeps an answer dictionary's items in an insertion-ordered list and indexes them by id in a map,
 * so id checks are map lookups while getItems keeps the order items were added. Every add and
 * remove writes to both collections so the two stay in step.
 */
package com.lorlavio.sfa.form.element.question;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is collection of answer possibilities. It's define items that may be selected for given question.
 */
public class AnswerDictionary implements Serializable {
    protected final List<AnswerDictionaryItem> items;
    protected final Map<Integer, AnswerDictionaryItem> idToItem;

    public AnswerDictionary() {
        items = new ArrayList<AnswerDictionaryItem>();
        idToItem = new HashMap<Integer, AnswerDictionaryItem>();
    }

    /**
     * Checks the id against the map before writing anything, so a duplicate id throws and leaves
     * both the list and the map unchanged.
     */
    public void addItem(AnswerDictionaryItem item) {
        int itemId = item.getId();
        if (hasAnswerWithId(itemId)) {
            throw new IllegalArgumentException("Item with the same id already exists in the list.");
        }

        items.add(item);
        idToItem.put(itemId, item);
    }

    public void addItem(int id, String body) {
        AnswerDictionaryItem item = new AnswerDictionaryItem(id, body);
        addItem(item);
    }

    public boolean hasAnswerWithId(int id) {
        return idToItem.containsKey(id);
    }

    /**
     * Returns a copy, so changes to the returned list touch neither the stored list nor the id
     * map.
     */
    public List<AnswerDictionaryItem> getItems() {
        return new ArrayList<AnswerDictionaryItem>(items);
    }

    /**
     * Empties both collections together so no id stays in the map without its item.
     */
    public void clearItems() {
        items.clear();
        idToItem.clear();
    }

    public void removeItemWithId(int id) {
        AnswerDictionaryItem item = idToItem.get(id);

        idToItem.remove(item.getId());
        items.remove(item);
    }

    /**
     * The item goes from the map by its id and from the list by equals, which this class does not
     * override.
     */
    public void removeItem(AnswerDictionaryItem item) {
        idToItem.remove(item.getId());
        items.remove(item);
    }
}
