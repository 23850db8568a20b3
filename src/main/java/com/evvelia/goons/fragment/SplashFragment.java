/*
 * Inflates the splash layout and sets its name label's typeface to Misc.robotoCondensedBold.
 */
package com.evvelia.goons.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvelia.goons.R;
import com.evvelia.goons.util.Misc;

/**
 * What LaunchActivity shows first: the app's name, centred.
 */
public class SplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_splash, container, false);
        ((TextView) v.findViewById(R.id.fragment_splash_name)).setTypeface(Misc.robotoCondensedBold);
        return v;
    }
}
