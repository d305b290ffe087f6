/*
 * Plain data holder for one selectable chip: an id, its label and whether it has been picked.
 */
package com.mitanix.dimelosdk.utilities.DMXCollectionPicker;

/**
 * One quick-reply chip of a DMXCollectionPicker.
 */
public class DMXItem {
    /**
     * Key of the item in the picker's checked items.
     */
    public String uuid;
    /**
     * Label shown on the chip.
     */
    public String text;
    /**
     * True once the item was tapped.
     */
    public boolean isSelected;

    /**
     * A new item always starts unselected.
     */
    public DMXItem(String uuid, String text) {
        this.uuid = uuid;
        this.text = text;
        this.isSelected = false;
    }
}
