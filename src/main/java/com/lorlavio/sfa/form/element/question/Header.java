/*
 * A form element that carries fixed header text plus a mark flag and an optional item id, like the
 * fields of the same names on Question; getType reports 4.
 */
package com.lorlavio.sfa.form.element.question;

import com.lorlavio.sfa.form.element.Element;

public class Header extends Element {
    protected final String body;

    protected boolean marked = false;
    /**
     * Stays null until setItemId is called.
     */
    protected Integer itemId;

    public Header(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public Integer getItemId() {
        return itemId;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    @Override
    public int getType() {
        return 4;
    }
}
