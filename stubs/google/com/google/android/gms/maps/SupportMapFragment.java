// Stand-in for Google Play services' SupportMapFragment: no map renderer here, a plain placeholder area.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private GoogleMap mapa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout area = new FrameLayout(inflater.getContext());
        area.setBackgroundColor(0xFFCFE8C8);
        TextView texto = new TextView(inflater.getContext());
        texto.setText("MAPA");
        texto.setTextColor(Color.DKGRAY);
        area.addView(texto, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return area;
    }

    public GoogleMap getMap() {
        if (mapa == null) {
            mapa = new GoogleMap();
        }
        return mapa;
    }
}
