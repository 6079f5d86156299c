package com.velmetia.ebsuniv.Main_Menu.RelateToFragment_OnBack;

import androidx.fragment.app.Fragment;

/**
 * Base fragment that forwards back presses to whatever its descendant fragments do with them.
 */
public class RootFragment extends Fragment implements OnBackPressListener {

    @Override
    public boolean onBackPressed() {
        // lets see if some of the descendant fragments can consume the event
        return new BackPressImplimentation(this).onBackPressed();
    }
}
