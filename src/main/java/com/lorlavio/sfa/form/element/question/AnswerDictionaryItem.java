/*
 * One selectable answer with a nonzero id and a non-null body; the constructor goes through the
 * protected setters, so both rules hold for every item it builds.
 */
package com.lorlavio.sfa.form.element.question;

import java.io.Serializable;

public class AnswerDictionaryItem implements Serializable {
    protected int id;
    protected String body;

    public AnswerDictionaryItem(int id, String body) {
        setId(id);
        setBody(body);
    }

    public int getId() {
        return id;
    }

    protected void setId(int id) {
        if (id == 0) {
            throw new IllegalArgumentException("Answer id should be nonzero.");
        }

        this.id = id;
    }

    public String getBody() {
        return body;
    }

    protected void setBody(String body) {
        if (body == null) {
            throw new IllegalArgumentException("Body should be non null.");
        }

        this.body = body;
    }

    @Override
    public String toString() {
        // Returns the body, or an empty string when the body is null, so the item can be shown as
        // text.
        return getBody() != null ? getBody() : "";
    }
}
