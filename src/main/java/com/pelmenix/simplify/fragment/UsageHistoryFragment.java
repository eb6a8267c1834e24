/*
 * Shows earnings as a vertical RecyclerView list. onCreateView inflates the layout, attaches a
 * LinearLayoutManager and a new EarningsAdapter, keeps the adapter in a field, and fills it once
 * from EarningsRepository. Nothing in this class refreshes the list after that. The Companion
 * supplies newInstance for creating the fragment.
 */
package com.pelmenix.simplify.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mellaren.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class UsageHistoryFragment extends Fragment {
    /**
     * Cleared in onDestroyView so no view from a destroyed hierarchy stays referenced here.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();
    private EarningsAdapter adapter;

    public static final Companion Companion = new Companion(null);

    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View inflate = inflater.inflate(R.layout.activity_usage_history_fragment, container, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "inflater.inflate(R.layou…agment, container, false)");
        RecyclerView recyclerView = inflate.findViewById(R.id.earning_listview);
        Context context = getContext();
        // Throws if the fragment has no context when its view is created.
        Intrinsics.checkNotNull(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        EarningsAdapter earningsAdapter = new EarningsAdapter();
        this.adapter = earningsAdapter;
        recyclerView.setAdapter(earningsAdapter);

        // Read back from the field and null-checked before the list is filled with the
        // repository's earnings.
        EarningsAdapter earningsAdapter2 = this.adapter;
        Intrinsics.checkNotNull(earningsAdapter2);
        earningsAdapter2.setEarnings(EarningsRepository.Companion.getEarnings());
        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Public constructor that ignores its marker argument and delegates to the private one;
         * the static Companion field is built through it.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final UsageHistoryFragment newInstance() {
            return new UsageHistoryFragment();
        }
    }
}
