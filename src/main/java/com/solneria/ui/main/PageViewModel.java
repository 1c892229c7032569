/*
 * Holds the page index passed to setIndex in a lifecycle-aware ViewModel.
 */
package com.solneria.ui.main;

import androidx.lifecycle.ViewModel;

public class PageViewModel extends ViewModel {

    private int index;

    public void setIndex(int index) {
        this.index = index;
    }
}
