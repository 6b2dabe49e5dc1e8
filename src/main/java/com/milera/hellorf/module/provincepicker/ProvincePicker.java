/*
 * Result extra keys under which the picker returns the chosen province.
 */
package com.milera.hellorf.module.provincepicker;

public interface ProvincePicker {
    String EXTRA_OUT_PROVINCE_ID = "extra_province_id";
    String EXTRA_OUT_PROVINCE_NAME = "extra_province_name";
}
