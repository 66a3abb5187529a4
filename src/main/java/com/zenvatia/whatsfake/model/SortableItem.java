/*
 * Holds a label and a tag, and orders items by a Long sort key through the raw Comparable
 * interface.
 */
package com.zenvatia.whatsfake.model;

public class SortableItem implements Comparable {

    public SortableItem(String label, String tag) {
        this.label = label;
        this.tag = tag;
    }


    @Override
    public int compareTo(Object obj) {
        // An argument that is not a SortableItem throws ClassCastException here, outside the
        // catch.
        return compareKeys((SortableItem) obj);
    }

    public int compareKeys(SortableItem sortableItem) {
        int DefaultComparison = 0;
        // Any exception, such as a null key on either side, is printed and yields 0, so those
        // items compare as equal.
        try {
            return this.sortKey.compareTo(sortableItem.sortKey);
        } catch (Exception e) {
            e.printStackTrace();
            return DefaultComparison;
        }
    }

    private Long sortKey;

    public String getLabel() {
        return label;
    }

    private String label;
    private String tag;

}
