package com.pelmenix.simplify.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.mellaren.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The history tab and the data source of the history lists: the totals that the balance sync
 * stores in the "GIGA" preferences (none before the first sync), read each time the tab's view is
 * made, and shown by EarningHistoryFragment inside it.
 */
public class EarningsRepository extends Fragment {

    public static final Companion Companion = new Companion();
    private static final List<String> earnings = new ArrayList<>();

    public static List<String> getEarningList() {
        return new ArrayList<>(earnings);
    }

    static void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GIGA", Context.MODE_PRIVATE);
        earnings.clear();
        if (!prefs.contains("TotalUsage")) return; // no balance sync yet: no history
        earnings.add(context.getString(R.string.total_shared) + ": " + prefs.getInt("TotalSell", 0) + " MB");
        earnings.add(context.getString(R.string.total_used) + ": " + prefs.getInt("TotalUsage", 0) + " MB");
        earnings.add(context.getString(R.string.textgiga) + ": " + prefs.getInt("GIGAaccumulated", 0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        load(requireContext());
        FrameLayout frame = new FrameLayout(requireContext());
        frame.setId(R.id.earning_history_container);
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.earning_history_container, EarningHistoryFragment.Companion.newInstance()).commit();
        }
        return frame;
    }

    public static final class Companion {
        public List<String> getEarnings() {
            return getEarningList();
        }
    }
}
