/*
 * Shows the company form inside the tabbed screen and hands its input to its proxy. Content reads
 * the session user's mobile. When one is present, the phone helper works in old-phone mode and the
 * new phone and SMS fields are not used; when none is present, the user must enter and verify a
 * number. The proxy sends SMS codes through the helper callback and reports back through
 * notifySmsCodeSendResult. Content is closed when the view is destroyed or when it is rebuilt.
 */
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

import java.io.IOException;

public class SubPerfectCompanyViewFragment extends BaseSessionViewFragment implements SubPerfectCompanyView, SubFragmentFormEnableStatusViewer {
    
    public static SubPerfectCompanyViewFragment newInstance(){
        Bundle args = new Bundle();
        SubPerfectCompanyViewFragment fragment = new SubPerfectCompanyViewFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Built in showPreloadContentView and closed in onDestroyView.
     */
    private Content mContent;
    
    @Override
    protected void showPreloadContentView(@NonNull final Activity activity, @NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        IOUtil.closeQuietly(mContent);
        mContent = new Content(activity, inflater, parent);
    }
    
    private class Content extends PreloadFragment.PreloadSubViewHelper {
    
        private final EditText mCompanyName;
        private final EditText mCompanyCardNo1;
        private final EditText mUsername;
        /**
         * These two fields are set only when the user has no stored mobile and stay null
         * otherwise.
         */
        @Nullable
        private EditText mNewPhoneNum;
        @Nullable
        private EditText mNewPhoneSmsCode;
        
        private final CheckBox mCopyright1;
        private final TextView mCopyright1Text;
    
        private final PhoneSmsValidatorViewHelper mPhoneSmsValidatorViewHelper;
        
        public Content(Activity activity, LayoutInflater inflater, ViewGroup parent) {
            super(activity, inflater, parent, R.layout.hellorf_session_sub_perfect_company_view);
            
            SessionManager.Session.HellorfUser hellorfUser = SessionManager.getInstance().getSession().hellorfUser;
            // A non-empty session mobile counts as an existing phone. An empty or null one means a
            // new number must be entered and verified.
            boolean hasOldPhone = !TextUtils.isEmpty(hellorfUser.mobile);
    
            mPhoneSmsValidatorViewHelper = new PhoneSmsValidatorViewHelper(mRootView, hellorfUser.mobile, hasOldPhone) {
                @Override
                protected boolean onSendSmsCodeForPhone(String phone) {
                    SubPerfectCompanyViewProxy proxy = getDefaultViewProxy();
                    if(proxy == null){
                        return false;
                    }
                    proxy.sendSmsCodeForPhone(phone);
                    return true;
                }
            };
            if(!hasOldPhone){
                mNewPhoneNum = mPhoneSmsValidatorViewHelper.getPhoneNew();
                mNewPhoneSmsCode = mPhoneSmsValidatorViewHelper.getSmsCode();
            }
            

            mCompanyName = ViewUtil.findViewByID(mRootView, R.id.company_name);
            mCompanyCardNo1 = ViewUtil.findViewByID(mRootView, R.id.company_card_no1);
            mUsername = ViewUtil.findViewByID(mRootView, R.id.username);
            // The contact name is prefilled from the session user and stays editable.
            mUsername.setText(hellorfUser.findUsername());
            
            mCopyright1 = ViewUtil.findViewByID(mRootView, R.id.copyright1);
            mCopyright1Text = ViewUtil.findViewByID(mRootView, R.id.copyright1_text);
            mCopyright1Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The agreement PDF opens only once a proxy exists.
                    if(getDefaultViewProxy() == null) {
                        return;
                    }
                    directToCopyright1View();
                }
            });
        }
        
        public void notifySmsCodeSendResult(boolean success){
            if(mPhoneSmsValidatorViewHelper != null){
                mPhoneSmsValidatorViewHelper.notifySmsCodeSendResult(success);
            }
        }
    
        /**
         * Phone and SMS code are read only in new-phone mode, and they are taken from the helper's
         * fields.
         */
        public FormInfo createFormInfo(){
            FormInfo info = new FormInfo();
            if(mPhoneSmsValidatorViewHelper == null){
                return info;
            }
            
            info.companyName = mCompanyName.getText().toString();
            info.cardNo1 = mCompanyCardNo1.getText().toString();
            info.username = mUsername.getText().toString();
            
            // The mode comes from the helper, which the constructor built with the same
            // hasOldPhone value.
            info.hasOldPhone = mPhoneSmsValidatorViewHelper.isOld();
            if(!info.hasOldPhone){
                info.phone = mPhoneSmsValidatorViewHelper.getPhoneNew().getText().toString();
                info.smsCode = mPhoneSmsValidatorViewHelper.getSmsCode().getText().toString();
            }
            
            info.copyright1 = mCopyright1.isChecked();
            
            return info;
        }

        /**
         * The phone helper was built on the root view, so it is closed along with the content
         * after the base close.
         */
        @Override
        public void close() throws IOException {
            super.close();
    
            IOUtil.closeQuietly(mPhoneSmsValidatorViewHelper);
        }
        
    }
    
    /**
     * Returns false without navigating when the fragment or its activity is unavailable. Otherwise
     * it opens the bundled agreement PDF in AssetsPdfActivity and returns true.
     */
    private boolean directToCopyright1View(){
        if(!isAvailable()){
            return false;
        }
        FragmentActivity activity = SystemUtil.getActivityFromFragment(this);
        if(!AvailableUtil.isAvailable(activity)){
            return false;
        }
        startActivity(AssetsPdfActivity.startIntent(activity, "hellorf/hellorf_copyright.pdf", "示例图库编辑类图片作者协议"));
        return true;
    }
    
    @Override
    protected PreloadViewProxy newDefaultViewProxy() {
        return new SubPerfectCompanyViewProxy(this);
    }
    
    @Nullable
    @Override
    public SubPerfectCompanyViewProxy getDefaultViewProxy() {
        return (SubPerfectCompanyViewProxy) super.getDefaultViewProxy();
    }
    
    @Override
    public void onDestroyView() {
        // Content is closed before the base class tears the view down. A later
        // showPreloadContentView builds a new one.
        IOUtil.closeQuietly(mContent);
        super.onDestroyView();
    }
    
    @Override
    public void notifySmsCodeSendResult(boolean success) {
        if(!AvailableUtil.isAvailable(mContent)){
            return;
        }
        mContent.notifySmsCodeSendResult(success);
    }
    
    /**
     * Returns null when the content is unavailable, so callers must handle a missing snapshot.
     */
    @Override
    public FormInfo createFormInfo() {
        if(!AvailableUtil.isAvailable(mContent)){
            return null;
        }
        return mContent.createFormInfo();
    }
    
    /**
     * Reached from the tabbed screen when this form is the current child. Without a proxy, nothing
     * happens.
     */
    @Override
    public void submitForm() {
        SubPerfectCompanyViewProxy proxy = getDefaultViewProxy();
        if(proxy == null){
            return;
        }
        proxy.submitForm();
    }
    
}
