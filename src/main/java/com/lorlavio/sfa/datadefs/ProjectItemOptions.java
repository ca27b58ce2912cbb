/*
 * Two flags for one item kind: whether it has items and whether it has questions. ProjectOptions
 * holds one each for products, gratis and pos.
 */
package com.lorlavio.sfa.datadefs;

public class ProjectItemOptions {
    public boolean hasItems;
    public boolean hasQuestions;

    public ProjectItemOptions(boolean hasItems, boolean hasQuestions) {
        this.hasItems = hasItems;
        this.hasQuestions = hasQuestions;
    }
}
