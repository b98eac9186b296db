/*
 * Stand-in (stubs/) for Google Maps' MapFragment: its view is the GoogleMap stand-in's marker
 * list, in a scroll view.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class MapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout markerRows = new LinearLayout(inflater.getContext());
        markerRows.setOrientation(LinearLayout.VERTICAL);
        map = new GoogleMap(markerRows);
        ScrollView view = new ScrollView(inflater.getContext());
        view.addView(markerRows);
        return view;
    }

    /** Null until the fragment's view exists. */
    public GoogleMap getMap() {
        return map;
    }
}
