/*
 * Serializable holder for an integer answer and a text answer, both nullable.
 */
package com.lorlavio.sfa.datadefs;

import java.io.Serializable;

public class SimpleAnswer implements Serializable {
    public Integer ansewerInt;
    public String answerText;
}
