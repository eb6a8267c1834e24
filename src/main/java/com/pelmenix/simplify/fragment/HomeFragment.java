package com.pelmenix.simplify.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mellaren.R;

/**
 * The home tab: GIGA balance and level buttons (labelled and wired by MainActivity2) and the way
 * to sell internet.
 */
public class HomeFragment extends Fragment {

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        view.findViewById(R.id.btn_sell_internet).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), SellInternetActivity.class)));
        return view;
    }
}
