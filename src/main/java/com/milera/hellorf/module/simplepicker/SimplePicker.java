/*
 * Intent extra keys and type codes shared by the picker activity, its fragment and callers that
 * read EXTRA_OUT.
 */
package com.milera.hellorf.module.simplepicker;

public interface SimplePicker {
    String EXTRA_PARENT = "extra_parent";
    String EXTRA_TYPE = "extra_type";
    String EXTRA_TEXT = "extra_text";

    String EXTRA_OUT = "extra_out";

    interface Type {
        int CITY = 1;
        int PICTURE_CATEGORY = 2;
    }
}
