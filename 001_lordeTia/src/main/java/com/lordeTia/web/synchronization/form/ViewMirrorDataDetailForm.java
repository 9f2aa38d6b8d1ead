/*
 * Form bean carrying one selected view name, read and written through its two accessors.
 */
package com.lordeTia.web.synchronization.form;

public class ViewMirrorDataDetailForm {
    private String selectedView;

    public String getSelectedView() {
        return selectedView;
    }

    public void setSelectedView(String selectedView) {
        this.selectedView = selectedView;
    }

}
