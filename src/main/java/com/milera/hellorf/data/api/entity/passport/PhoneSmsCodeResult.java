/*
 * Response to SMS code checks and reset emails, carrying only SimpleResult's fields.
 */
package com.milera.hellorf.data.api.entity.passport;

public class PhoneSmsCodeResult extends SimpleResult {
}
