/*
 * Spinner adapter that shows dictionary answers behind a select prompt at position 0 and converts
 * between spinner positions and answer ids. Position 0 stands for no answer and maps to a null id
 * in both directions. Dictionary items take positions from 1 upward, in getItems order.
 */
package com.lorlavio.sfa.form;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lorlavio.sfa.R;
import com.lorlavio.sfa.form.element.question.AnswerDictionary;
import com.lorlavio.sfa.form.element.question.AnswerDictionaryItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DictionaryAdapter extends ArrayAdapter<AnswerDictionaryItem> {
    private final AnswerDictionary dictionary;
    private final Map<Integer, Integer> posToId = new HashMap<>();
    private final Map<Integer, Integer> idToPos = new HashMap<>();

    public DictionaryAdapter(Context context, AnswerDictionary dictionary) {
        super(context, android.R.layout.simple_spinner_item, prepareItems(context, dictionary));
        setDropDownViewResource(R.layout.dropdown_item_multiline_spinner);

        this.dictionary = dictionary;

        createMaps();

    }

    /**
     * Must be static because it runs inside the super constructor call, before the instance
     * exists. The prompt item, with id -1, is inserted at index 0 of whatever list getItems
     * returned.
     */
    protected static List<AnswerDictionaryItem> prepareItems(Context context, AnswerDictionary dictionary) {
        List<AnswerDictionaryItem> items = dictionary.getItems();
        items.add(0, new AnswerDictionaryItem(-1, context.getResources().getString(R.string.select2)));

        return items;
    }

    protected void createMaps() {
        // Counting starts at 1 because the prompt holds position 0, so the first dictionary item
        // maps to position 1.
        int i = 1;

        for (AnswerDictionaryItem item : dictionary.getItems()) {
            posToId.put(i, item.getId());
            idToPos.put(item.getId(), i);
            i++;
        }
    }

    public int getPosById(Integer id) {
        if (id == null) return 0;

        return idToPos.get(id);
    }

    public Integer getIdByPos(int pos) {
        return pos == 0 ? null : posToId.get(pos);
    }
}
