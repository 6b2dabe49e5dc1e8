/*
 * View contract the proxy drives: build both sub-forms, then submit the one shown.
 */
package com.milera.hellorf.module.session.perfectuser;

import com.milera.hellorf.module.session.BaseSessionView;

public interface PerfectUserView extends BaseSessionView {
    
    void initSubFragments();
    void invokeCurrentSubFragmentSubmit();
    
}
