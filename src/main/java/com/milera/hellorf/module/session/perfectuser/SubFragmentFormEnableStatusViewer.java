/*
 * Implemented by a child form that can submit itself on request.
 */
package com.milera.hellorf.module.session.perfectuser;

public interface SubFragmentFormEnableStatusViewer {
    
    void submitForm();
    
}
