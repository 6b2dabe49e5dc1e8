/*
 * View contract the proxy uses to leave the screen after a successful submit.
 */
package com.milera.hellorf.module.editimagedetailinfo;

import com.milera.hellorf.app.BaseView;

public interface EditImageDetailInfoView extends BaseView {

    boolean closeWithExit();

}
