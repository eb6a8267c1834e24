package com.pelmenix.simplify.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mellaren.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the history list, one line of text each.
 */
public class EarningHistoryAdapter extends RecyclerView.Adapter<EarningHistoryAdapter.Row> {

    private final List<String> items = new ArrayList<>();

    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_earning, parent, false));
    }

    @Override
    public void onBindViewHolder(Row holder, int position) {
        holder.text.setText(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView text;

        Row(View view) {
            super(view);
            text = view.findViewById(R.id.earning_text);
        }
    }
}
