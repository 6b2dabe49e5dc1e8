/*
 * View contract for the feedback screen: the proxy reads the form from it and closes it.
 */
package com.milera.hellorf.module.feedback;

import android.text.TextUtils;

import com.milera.hellorf.app.BaseView;
import com.milera.hellorf.lang.Validator;
import com.milera.hellorf.lang.ValidatorException;

public interface FeedbackView extends BaseView {

    FeedbackForm getFeedbackForm();

    boolean closeSelf();

    class FeedbackForm implements Validator {
        String content;

        @Override
        public void validateOrThrow() {
            // Only null or zero-length content fails; text made only of spaces passes.
            if (TextUtils.isEmpty(content)) {
                throw new ValidatorException(this, "请输入反馈内容");
            }
        }
    }

}
