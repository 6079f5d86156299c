/*
 * Gives a parent fragment a back-press handler that lets visible child fragments use the press
 * first, then pops the parent's child back stack, and returns false only when neither step
 * applied.
 */
package com.velmetia.ebsuniv.Main_Menu.RelateToFragment_OnBack;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Offers a back press to a fragment's visible child fragments, then to its own child back stack.
 */
public class BackPressImplimentation implements OnBackPressListener {

    private final Fragment parentFragment;

    public BackPressImplimentation(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public boolean onBackPressed() {
        FragmentManager childManager = parentFragment.getChildFragmentManager();
        // The first visible child that returns true ends the search; hidden children are skipped.
        for (Fragment child : childManager.getFragments()) {
            if (child.isVisible() && child instanceof OnBackPressListener && ((OnBackPressListener) child).onBackPressed()) {
                return true;
            }
        }
        if (childManager.getBackStackEntryCount() > 0) {
            childManager.popBackStack();
            return true;
        }
        return false;
    }
}
