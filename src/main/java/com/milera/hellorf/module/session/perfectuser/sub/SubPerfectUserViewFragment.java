package com.milera.hellorf.module.session.perfectuser.sub;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.okandroid.boot.app.ext.preload.PreloadFragment;
import com.okandroid.boot.app.ext.preload.PreloadViewProxy;
import com.okandroid.boot.util.AvailableUtil;
import com.okandroid.boot.util.IOUtil;
import com.okandroid.boot.util.SystemUtil;
import com.okandroid.boot.util.ViewUtil;
import com.milera.hellorf.R;
import com.milera.hellorf.data.SessionManager;
import com.milera.hellorf.lang.PhoneSmsValidatorViewHelper;
import com.milera.hellorf.module.assetspdf.AssetsPdfActivity;
import com.milera.hellorf.module.session.BaseSessionViewFragment;
import com.milera.hellorf.module.session.perfectuser.SubFragmentFormEnableStatusViewer;
import com.milera.hellorf.module.session.uploadusercard.UploadUserCardActivity;

import java.io.IOException;

public class SubPerfectUserViewFragment extends BaseSessionViewFragment implements SubPerfectUserView, SubFragmentFormEnableStatusViewer {
    private Content mContent;

    public static SubPerfectUserViewFragment newInstance() {
        Bundle args = new Bundle();
        SubPerfectUserViewFragment fragment = new SubPerfectUserViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void showPreloadContentView(@NonNull Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup container) {
        // Closes any previous Content before replacing it, so a repeated call does not leave the
        // old helper open.
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, container);
    }

    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new SubPerfectUserViewProxy(this);
    }

    @Nullable
    @Override
    public SubPerfectUserViewProxy getDefaultViewProxy() {
        // The cast holds because newDefaultViewProxy creates only SubPerfectUserViewProxy; the
        // result is nullable, so callers check it.
        return (SubPerfectUserViewProxy) super.getDefaultViewProxy();
    }

    @Override
    public void onDestroyView() {
        IOUtil.closeQuietly(mContent);
        super.onDestroyView();
    }

    @Override
    public void notifySmsCodeSendResult(boolean successOrNot) {
        if (AvailableUtil.isAvailable(mContent)) {
            mContent.notifySmsCodeSendResult(successOrNot);
        }
    }

    /**
     * Returns null once Content is gone; the proxy treats null as nothing to submit.
     */
    @Override
    public FormInfo createFormInfo() {
        if (AvailableUtil.isAvailable(mContent)) {
            return mContent.createFormInfo();
        }
        return null;
    }

    @Override
    public void submitForm() {
        SubPerfectUserViewProxy proxy = getDefaultViewProxy();
        if (proxy == null) {
            return;
        }
        proxy.submitForm();
    }

    /**
     * False when the fragment or its activity is no longer available; true only after the start
     * request is issued.
     */
    @Override
    public boolean directToUploadUserCardView() {
        if (!isAvailable()) {
            return false;
        }
        Activity activity = getActivity();
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        activity.startActivity(UploadUserCardActivity.startIntent(activity));
        return true;
    }

    private boolean directToCopyright1View() {
        if (!isAvailable()) {
            return false;
        }
        FragmentActivity activity = SystemUtil.getActivityFromFragment(this);
        if (!AvailableUtil.isAvailable(activity)) {
            return false;
        }
        // Opens the bundled PDF by its assets path, with the given title.
        startActivity(AssetsPdfActivity.startIntent(activity, "hellorf/hellorf_copyright.pdf", "站酷海洛编辑类图片作者协议"));
        return true;
    }

    private class Content extends PreloadFragment.PreloadSubViewHelper {
        private final EditText mUsername;
        private final PhoneSmsValidatorViewHelper mPhoneSmsValidatorViewHelper;
        private final CheckBox mCopyright1;
        private final TextView mCopyright1Text;
        @Nullable
        private EditText mNewPhoneNum;
        @Nullable
        private EditText mNewPhoneSmsCode;

        public Content(Activity activity, LayoutInflater inflater, ViewGroup parent) {
            super(activity, inflater, parent, R.layout.hellorf_session_sub_perfect_user_view);

            // Requires a current session with hellorfUser set. hasOldPhone is true only for a
            // non-empty stored mobile; it is passed to the helper with that number, and
            // mNewPhoneNum and mNewPhoneSmsCode are filled only when it is false.
            SessionManager.Session session = SessionManager.getInstance().getSession();
            SessionManager.Session.HellorfUser hellorfUser = session.hellorfUser;

            boolean hasOldPhone = !TextUtils.isEmpty(hellorfUser.mobile);
            mPhoneSmsValidatorViewHelper = new PhoneSmsValidatorViewHelper(mRootView, hellorfUser.mobile, hasOldPhone) {
                @Override
                protected boolean onSendSmsCodeForPhone(String phone) {
                    SubPerfectUserViewProxy proxy = getDefaultViewProxy();
                    if (proxy == null) {
                        return false;
                    }
                    proxy.sendSmsCodeForPhone(phone);
                    return true;
                }
            };
            if (!hasOldPhone) {
                mNewPhoneNum = mPhoneSmsValidatorViewHelper.getPhoneNew();
                mNewPhoneSmsCode = mPhoneSmsValidatorViewHelper.getSmsCode();
            }

            mUsername = ViewUtil.findViewByID(mRootView, R.id.username);
            mUsername.setText(hellorfUser.findUsername());

            mCopyright1 = ViewUtil.findViewByID(mRootView, R.id.copyright1);
            mCopyright1Text = ViewUtil.findViewByID(mRootView, R.id.copyright1_text);
            mCopyright1Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The PDF opens only while a proxy exists.
                    if (getDefaultViewProxy() == null) {
                        return;
                    }
                    directToCopyright1View();
                }
            });
        }

        public void notifySmsCodeSendResult(boolean successOrNot) {
            mPhoneSmsValidatorViewHelper.notifySmsCodeSendResult(successOrNot);
        }

        public FormInfo createFormInfo() {
            FormInfo info = new FormInfo();

            // Without the helper an empty FormInfo is returned, which then fails validation at the
            // username check.
            if (mPhoneSmsValidatorViewHelper == null) {
                return info;
            }

            info.username = mUsername.getText().toString();
            // The phone state is read back from the helper, not taken from the constructor's
            // session check; phone and smsCode are read only when isOld() is false and stay null
            // otherwise, which FormInfo allows.
            info.hasOldPhone = mPhoneSmsValidatorViewHelper.isOld();
            if (!info.hasOldPhone) {
                info.phone = mPhoneSmsValidatorViewHelper.getPhoneNew().getText().toString();
                info.smsCode = mPhoneSmsValidatorViewHelper.getSmsCode().getText().toString();
            }
            info.copyright1 = mCopyright1.isChecked();

            return info;
        }

        @Override
        public void close() throws IOException {
            // Closes the base helper first, then the phone helper, ignoring any failure from the
            // latter.
            super.close();
            IOUtil.closeQuietly(mPhoneSmsValidatorViewHelper);
        }
    }
}
