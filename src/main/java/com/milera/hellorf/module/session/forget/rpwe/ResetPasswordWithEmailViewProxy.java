/*
 * Handles the submit action of the email reset screen. It pulls a Form from the view, validates
 * it, and then opens a web page for the address's mail domain instead of calling any API.
 */
package com.milera.hellorf.module.session.forget.rpwe;

import android.text.TextUtils;

import com.okandroid.boot.util.SystemUtil;
import com.milera.hellorf.lang.ValidatorException;
import com.milera.hellorf.module.session.BaseSessionViewProxy;
import com.milera.hellorf.util.ToastUtil;

public class ResetPasswordWithEmailViewProxy extends BaseSessionViewProxy<ResetPasswordWithEmailView>
{
    public ResetPasswordWithEmailViewProxy (ResetPasswordWithEmailView view) {
        super(view);
    }

    /**
     * Returns true only when SystemUtil.openView reports success. Not being prepared, a missing
     * view or form, a failed validation, an empty domain or any exception all yield false.
     */
    public boolean submit () {
        if (!isPrepared()) {
            return false;
        }

        ResetPasswordWithEmailView view = getView();
        if (view == null) {
            return false;
        }

        ResetPasswordWithEmailView.Form form = view.createForm();
        if (form == null) {
            return false;
        }

        try {
            form.validateOrThrow();
        } catch (ValidatorException e) {
            ToastUtil.show(e.getMessage());
            return false;
        }

        try {
            // open the web mail page of the address's domain
            String emailAddress = form.email;
            int pos = emailAddress.lastIndexOf('@');
            String domainAddress = emailAddress.substring(pos + 1);
            if (TextUtils.isEmpty(domainAddress)) {
                return false;
            }
            return SystemUtil.openView("http://mail." + domainAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
