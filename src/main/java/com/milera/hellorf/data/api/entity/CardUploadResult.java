/*
 * Upload result returned unwrapped by uploadUserCard. Validation throws with the server's message
 * when result is false, and url is never checked.
 */
package com.milera.hellorf.data.api.entity;

import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;

public class CardUploadResult implements Validator {
    public boolean result;
    public String message;
    public String url;

    @Override
    public void validateOrThrow() {
        if (!result) {
            throw new ValidatorException(this, message);
        }
    }
}
