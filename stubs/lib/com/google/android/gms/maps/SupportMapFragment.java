// Stand-in for Play services' SupportMapFragment: a plain View holding a GoogleMap stand-in, laid out once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.move(map.getCameraPosition(), null);
        return new View(getActivity());
    }

    public GoogleMap getMap() {
        return map;
    }
}
