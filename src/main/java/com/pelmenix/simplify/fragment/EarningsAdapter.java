package com.pelmenix.simplify.fragment;

import java.util.List;

/**
 * The history rows under the name UsageHistoryFragment uses.
 */
public class EarningsAdapter extends EarningHistoryAdapter {

    public void setEarnings(List<String> list) {
        setItems(list);
    }
}
