package com.evrimex.sayler.mediacenter.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrimex.sayler.mediacenter.R;

public class SettingsFragment extends BaseFragment {
    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(getActivity());
        // This id is the container that onStart adds the PreferencesFragment into.
        frameLayout.setId(R.id.nav_settings);
        int padding = getResources().getDimensionPixelSize(R.dimen.long_padding);
        frameLayout.setPadding(padding, padding, padding, padding);

        return frameLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Put in onStart, after this container view has been created; replace drops the one an
        // earlier start put there.
        getFragmentManager().beginTransaction().replace(R.id.nav_settings, new PreferencesFragment()).commit();
    }

    @Override
    public int getMenuId() {
        return R.id.nav_settings;
    }
}
