/*
 * Binds a list of TimeReport items to list rows, each showing the report's title text and a tinted
 * icon, and reuses recycled row views through a holder stored in the view tag.
 */
package com.lorlavio.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlavio.sfa.R;
import com.lorlavio.sfa.datadefs.TimeReport;

import java.util.List;

public class TimeReportAdapter extends ArrayAdapter<TimeReport> {
    private static final int LAYOUT = R.layout.list_item_time_report;

    public TimeReportAdapter(Context context, List<TimeReport> timeReports) {
        super(context, R.layout.list_item_time_report, timeReports);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Context context = getContext();
        TimeReport timeReport = getItem(position);

        TimeReportViewHolder viewHolder;
        // A null view means no recycled row is available, so a row is inflated and its child
        // lookups are cached once in a holder.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(LAYOUT, parent, false);
            viewHolder = new TimeReportViewHolder();

            viewHolder.text = (TextView) view.findViewById(R.id.text);
            viewHolder.icon = (ImageView) view.findViewById(R.id.icon);

            view.setTag(viewHolder);

        } else { viewHolder = (TimeReportViewHolder) view.getTag(); }
        // getTitle and getColor return resource ids, resolved here to a string and a colour; the
        // colour tints the icon through a colour filter.
        viewHolder.text.setText(context.getResources().getString(timeReport.getTitle()));
        viewHolder.icon.setColorFilter(context.getResources().getColor(timeReport.getColor()));

        return view;
    }


    @Override
    public boolean hasStableIds() { return true; }

    private static class TimeReportViewHolder {
        TextView text;
        ImageView icon;
    }
}
