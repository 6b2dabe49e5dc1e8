/*
 * Payload of an image upload. Validation throws with a fixed message when path is null or empty,
 * and file_name is never checked.
 */
package com.milera.hellorf.data.api.entity;

import android.text.TextUtils;

import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;

public class ImageUploadResult implements Validator {
    public String path;
    public String file_name;

    @Override
    public void validateOrThrow() {
        if (TextUtils.isEmpty(path)) {
            throw new ValidatorException(this, "服务器返回图片地址为空");
        }
    }
}
