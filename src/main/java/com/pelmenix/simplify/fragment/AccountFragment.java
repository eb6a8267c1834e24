package com.pelmenix.simplify.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mellaren.R;
import com.pelmenix.simplify.ActivityAccountSettings;
import com.pelmenix.simplify.ActivityNotificationSettings;

/**
 * The account tab: GIGA balance and level buttons (labelled and wired by MainActivity2), account
 * and notification settings.
 */
public class AccountFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        view.findViewById(R.id.btn_account_settings).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), ActivityAccountSettings.class)));
        view.findViewById(R.id.btn_notification_settings).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), ActivityNotificationSettings.class)));
        return view;
    }
}
