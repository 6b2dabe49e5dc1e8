/*
 * Objects that check themselves and report failure by throwing from validateOrThrow.
 */
package com.milera.hellorf.lang;

public interface Validator {
    void validateOrThrow();
}
