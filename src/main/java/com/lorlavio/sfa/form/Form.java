/*
 * Holds an ordered list of form elements (plain questions, question groups and item groups) and
 * routes their dependency updates to one outside listener. Questions added directly or inside a
 * group are registered with the shared DependencyManager, while item groups report to the form
 * themselves. Both paths end in onDependantsStateUpdated, which notifies the listener set through
 * setOnElementsUpdatedListener. getFlattenedElements expands the nesting for display and can
 * narrow item groups by a search key. Validation and change checks walk the same nesting
 * recursively, and the static helpers filter, sort or bucket element lists, keeping only item
 * groups.
 */
package com.lorlavio.sfa.form;

import com.lorlavio.sfa.form.dependancy.DependencyManager;
import com.lorlavio.sfa.form.element.Element;
import com.lorlavio.sfa.form.element.Group;
import com.lorlavio.sfa.form.element.ItemGroup;
import com.lorlavio.sfa.form.element.question.Header;
import com.lorlavio.sfa.form.element.question.Question;
import com.lorlavio.sfa.form.element.question.QuestionBoolean;
import com.lorlavio.sfa.form.element.question.QuestionInteger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gcardone.junidecode.Junidecode;

public class Form implements DependencyManager.OnDependantsStateUpdatedListener, Serializable {
    public interface OnElementsUpdatedListener {
        void onElementsUpdated();
    }

    protected final List<Element> elements = new ArrayList<>();
    /**
     * Transient, so a deserialized form has no listener until setOnElementsUpdatedListener is
     * called again, and updates are dropped until then.
     */
    protected transient OnElementsUpdatedListener elementsUpdatedListener;

    protected final DependencyManager dependencyManager = new DependencyManager();

    public Form() {
        super();
        dependencyManager.addOnDependantsStateUpdatedListener(this);
    }

    public List<Element> getElements() {
        return elements;
    }

    public void addQuestion(Question question) {
        addElement(question);
        dependencyManager.addDependant(question);
    }

    /**
     * The group is locked before it joins the form. Only members whose type is TYPE_QUESTION are
     * registered as dependants; other member types are added with the group but not tracked.
     */
    public void addGroup(Group group) {
        group.lock();
        addElement(group);

        for (Element element : group.getQuestions()) {
            if (element.getType() == Element.TYPE_QUESTION) {
                Question question = (Question) element;
                dependencyManager.addDependant(question);
            }
        }
    }

    /**
     * Item groups are not registered with the dependency manager. Instead the form becomes the
     * group's own listener, so its updates reach onDependantsStateUpdated directly.
     */
    public void addItemGroup(ItemGroup group) {
        group.lock();
        group.setOnDependantsStateUpdatedListener(this);
        addElement(group);
    }

    protected void addElement(Element element) {
        elements.add(element);
    }

    /**
     * Builds a new display list. A group becomes a header followed by its questions, an item group
     * becomes an optional header plus its questions, and any other element is copied as is. A
     * non-null searchKey filters item groups only; groups and other elements are always kept.
     */
    public List<Element> getFlattenedElements(String searchKey) {
        List<Element> result = new ArrayList<>();

        if(searchKey != null) {
            // The key is trimmed, lower-cased and transliterated in the same way as the item
            // fields below, so accents do not block a match. For example, the key jablk matches an
            // item named Jabłko once that name becomes jablko.
            searchKey = searchKey.trim().toLowerCase();
            searchKey = Junidecode.unidecode(searchKey);
        }

        for (Element element : elements) {
            if (element.getType() == Element.TYPE_GROUP) {
                Group group = (Group) element;
                result.add(new Header(group.getName()));
                for (Question question : group.getQuestions()) {
                    result.add(question);
                }
            } else if (element.getType() == Element.TYPE_ITEM_GROUP) {
                ItemGroup itemGroup = (ItemGroup) element;

                if (searchKey != null) {
                    String nameLower = itemGroup.getName().trim().toLowerCase();
                    String trademarkLower = itemGroup.getTrademark() != null ? itemGroup.getTrademark().trim().toLowerCase() : "";
                    String categoryLower = itemGroup.getCategory() != null ? itemGroup.getCategory().trim().toLowerCase() : "";

                    nameLower = Junidecode.unidecode(nameLower);
                    trademarkLower = Junidecode.unidecode(trademarkLower);
                    categoryLower = Junidecode.unidecode(categoryLower);

                    // The EAN is appended to the transliterated name, so a key containing part of
                    // an EAN matches through the name check; name soap with EAN 5901234 is
                    // searched as soap5901234.
                    if (itemGroup.getEan() != null) {
                        nameLower += itemGroup.getEan();
                    }

                    boolean nameContains = nameLower.contains(searchKey);
                    boolean trademarkContains = trademarkLower.contains(searchKey);
                    boolean categoryContains = categoryLower.contains(searchKey);

                    // An item group is kept if the key occurs in its name (with EAN), trademark or
                    // category. A missing trademark or category is searched as an empty string,
                    // and a blank key, which trims to empty, matches every item group.
                    if (!(nameContains || trademarkContains || categoryContains)) continue;
                }

                // A header is built only when the item group has no header question, and it
                // carries the item id and the marked flag.
                if (itemGroup.getHeaderQuestion() == null) {
                    Header header = new Header(itemGroup.getName());
                    header.setItemId(itemGroup.getItemId());
                    header.setMarked(itemGroup.isMarked());

                    result.add(header);
                }

                for (Question question : itemGroup.getQuestions()) {
                    // Marking is pushed down to each question of a marked item group on every
                    // call, including the calls made by findQuestionById. Here the flag is only
                    // ever set to true, never cleared.
                    if (itemGroup.isMarked()) {
                        question.setMarked(true);
                    }
                    result.add(question);
                }
            } else {
                result.add(element);
            }
        }

        return result;
    }

    /**
     * Covers top-level item groups only, keyed by item id; when two share an id, the later one in
     * the element list wins.
     */
    public Map<Integer, ItemGroup> getItemGroupMap() {
        Map<Integer, ItemGroup> result = new HashMap<>();

        for (Element element : elements) {
            if (element.getType() == Element.TYPE_ITEM_GROUP) {
                ItemGroup itemGroup = (ItemGroup) element;
                result.put(itemGroup.getItemId(), itemGroup);
            }
        }

        return result;
    }

    public boolean isValid() {
        return validateElementList(elements);
    }

    public boolean isChanged() {
        return checkChangedElementList(elements);
    }

    public boolean hasItemGroupsWithQuantity() {
        for (Element element : elements) {
            if (element.getType() != Element.TYPE_ITEM_GROUP) continue;

            ItemGroup itemGroup = (ItemGroup) element;
            for (Question question : itemGroup.getQuestions()) {
                // Only integer questions with a quantity id (-4 products, -5 gratis, -6 POS) count
                // as a quantity; a positive answer is required, so null or 0 does not count.
                if (question.getQuestionType() != 5) continue;
                if (question.getId() > -4) continue;

                // The cast assumes that a question of type 5 is a QuestionInteger, and the first
                // positive answer ends the search with true.
                QuestionInteger integerQuestion = (QuestionInteger) question;
                Integer answer = integerQuestion.getAnswer();
                if (answer != null && answer > 0) return true;
            }
        }

        return false;
    }

    public boolean hasItemGroupsWithEans() {
        for (Element element : elements) {
            if (element.getType() != Element.TYPE_ITEM_GROUP) continue;

            String ean = ((ItemGroup) element).getEan();
            if (ean != null && !ean.equals("")) return true;
        }

        return false;
    }

    /**
     * Searches the flattened list, so questions inside groups and item groups are found too.
     * Returns the first question with the id, or null. Each call rebuilds headers and reapplies
     * item-group marking.
     */
    public Question findQuestionById(int id) {
        for (Element element : getFlattenedElements(null)) {
            if (element.getType() != Element.TYPE_QUESTION) continue;

            Question question = (Question) element;
            if (question.getId() == id)  return question;
        }
        return null;
    }

    /**
     * Uses &= rather than returning early, so isValid runs on every question even after one fails.
     * An empty list counts as valid, and element types other than the three cases are ignored.
     */
    protected boolean validateElementList(List<? extends Element> elements) {
        boolean isValid = true;

        for (Element element : elements) {
            switch (element.getType()) {
                case Element.TYPE_GROUP:
                    Group group = (Group) element;
                    isValid &= validateElementList(group.getQuestions());

                    break;
                case Element.TYPE_ITEM_GROUP:
                    ItemGroup itemGroup = (ItemGroup) element;
                    isValid &= validateElementList(itemGroup.getQuestions());

                    break;
                case Element.TYPE_QUESTION:
                    Question question = (Question) element;
                    isValid &= question.isValid();

                    break;
            }
        }

        return isValid;
    }

    /**
     * Item groups (type 3) are checked through their questions, so changes inside them make the form
     * count as changed.
     */
    protected boolean checkChangedElementList(List<? extends Element> elements) {
        // As in validation, |= keeps evaluating every question after the first change is found; an
        // empty list yields false.
        boolean isChanged = false;

        for (Element element : elements) {
            switch (element.getType()) {
                case Element.TYPE_GROUP:
                    Group group = (Group) element;
                    isChanged |= checkChangedElementList(group.getQuestions());

                    break;
                case Element.TYPE_ITEM_GROUP:
                    ItemGroup itemGroup = (ItemGroup) element;
                    isChanged |= checkChangedElementList(itemGroup.getQuestions());

                    break;
                case Element.TYPE_QUESTION:
                    Question question = (Question) element;
                    isChanged |= question.isChanged();

                    break;
            }
        }

        return isChanged;
    }

    public void setOnElementsUpdatedListener(OnElementsUpdatedListener listener) {
        this.elementsUpdatedListener = listener;
    }

    /**
     * Single entry point for updates from both the dependency manager and item groups; when no
     * listener is set, the update is ignored.
     */
    @Override
    public void onDependantsStateUpdated() {
        if (elementsUpdatedListener != null)  {
            elementsUpdatedListener.onElementsUpdated();
        }
    }

    public List<ItemGroup> getItemGroupElements() {
        List<ItemGroup> ItemGroups = new ArrayList<>();
        if (getElements() != null) {
            for (Element element : getElements()) {
                if (element instanceof ItemGroup) {
                    ItemGroups.add((ItemGroup) element);
                }
            }
        }
        return ItemGroups;
    }

    /**
     * The ean argument must not be null, because equals is called on it, and item groups with a
     * null EAN never match. An item group is appended once for each question that is a boolean
     * with the given id and is neither disabled nor read-only.
     */
    public List<ItemGroup> getProductsWithAvailabilityQuestionByEan(String ean, int availabilityQuestionId) {
        ArrayList<ItemGroup> result = new ArrayList<>();
        for (ItemGroup itemGroup : getItemGroupElements()) {
            if (ean.equals(itemGroup.getEan())) {
                for (Question question : itemGroup.getQuestions()) {
                    if (question instanceof QuestionBoolean &&
                            question.getId() == availabilityQuestionId &&
                            !question.isDisabled() && !question.isReadOnly()
                    ) {
                        result.add(itemGroup);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Keeps item groups whose type-1 boolean question with the given id has an answer equal to
     * typeOfFiltration: true keeps groups answered yes, false keeps groups answered no. Elements
     * that are not item groups are dropped.
     */
    public static List<Element> filterItemGroupElementsByAvailability(List<Element> localItemGroups, boolean typeOfFiltration, int availabilityQuestionId) {
        final List<Element> result = new ArrayList<>();
        for (Element element : localItemGroups) {
            if (element.getType() == Element.TYPE_ITEM_GROUP && element instanceof ItemGroup) {
                for (Question question : ((ItemGroup) element).getQuestions()) {
                    if (question.getQuestionType() == 1 && question instanceof QuestionBoolean &&
                            question.getId() == availabilityQuestionId) {
                        // unanswered questions match neither filter
                        if (Boolean.valueOf(typeOfFiltration).equals(((QuestionBoolean) question).getAnswer())) {
                            result.add(element);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Keeps item groups whose marked flag equals markedOnly, so false returns only unmarked groups
     * rather than all of them.
     */
    public static List<Element> filterItemGroupElementsByMarking(List<Element> localItemGroups, boolean markedOnly) {
        final List<Element> result = new ArrayList<>();
        for (Element element : localItemGroups) {
            if (element.getType() == Element.TYPE_ITEM_GROUP && element instanceof ItemGroup) {
                if(((ItemGroup) element).isMarked() == markedOnly) {
                    result.add(element);
                }
            }
        }

        return result;
    }

    /**
     * Returns a new list holding only the item groups, ordered by String.compareTo on the name.
     * That comparison is case-sensitive, so Banana sorts before apple. Descending order reverses
     * the sorted list, which also reverses groups that have equal names.
     */
    public static List<Element> sortItemGroupElementsByName(List<Element> localItemGroups, boolean ascendingOrder) {
        List<ItemGroup> tmpList = new ArrayList<>();
        for (Element e : localItemGroups) {
            if (e instanceof ItemGroup) {
                tmpList.add((ItemGroup) e);
            }
        }

        Collections.sort(tmpList, new Comparator<ItemGroup>() {
            @Override
            public int compare(final ItemGroup object1, final ItemGroup object2) {
                return object1.getName().compareTo(object2.getName());
            }
        });
        if (!ascendingOrder) {
            Collections.reverse(tmpList);
        }
        return new ArrayList<>(tmpList);
    }

    /**
     * Buckets item groups by category in a HashMap, so the order of categories is unspecified
     * while each bucket keeps input order. Item groups with a null category are left out.
     */
    public static Map<String, List<Element>> groupItemGroupElementsInCategories(List<Element> ItemGroupesToGroup) {
        Map<String, List<Element>> categoryList = new HashMap<>();
        for (Element e : ItemGroupesToGroup) {
            if (e instanceof ItemGroup) {
                ItemGroup tempItemGroupElement = (ItemGroup) e;
                String category = tempItemGroupElement.getCategory();
                if (category != null) {
                    if (categoryList.containsKey(category)) {
                        categoryList.get(category).add(tempItemGroupElement);
                    } else {
                        List<Element> newList = new ArrayList<>();
                        newList.add(tempItemGroupElement);
                        categoryList.put(category, newList);
                    }
                }
            }
        }
        return categoryList;
    }
}
