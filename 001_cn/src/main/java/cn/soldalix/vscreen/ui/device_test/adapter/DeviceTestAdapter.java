/*
 * Renders a list of device test entries as rows with a numbered title and a status text. setItems
 * swaps in the whole list and redraws. Each bound row carries its entry as its view tag, so the
 * one shared click listener can tell which entry was clicked.
 */
package cn.soldalix.vscreen.ui.device_test.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.vbox.R;
import cn.soldalix.vscreen.ui.device_test.info.DurationFormatter;
import cn.soldalix.vscreen.ui.device_test.model.DeviceTestEntry;
import cn.soldalix.vscreen.ui.device_test.model.DeviceTestItem;

import java.util.List;

public class DeviceTestAdapter extends RecyclerView.Adapter<DeviceTestAdapter.ViewHolder> {

    private LayoutInflater inflater;

    /**
     * Null until setItems is first called. Until then getItemCount reports zero, so no row is
     * bound.
     */
    private List<DeviceTestEntry> items;

    private View.OnClickListener clickListener;

    public DeviceTestAdapter(Context context, View.OnClickListener clickListener) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.device_test_grid_item, parent, false);
        // The same listener goes on every row; the tag set on each bind is what tells rows apart.
        itemView.setOnClickListener(clickListener);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DeviceTestEntry entry = items.get(position);
        DeviceTestItem deviceTestItem = entry.getDeviceTestResult();
        holder.itemView.setTag(entry);
        // Numbering is one-based: position 0 with name X reads 1.X.
        holder.title.setText((position + 1) + "." + deviceTestItem.getName());
        // For type 5019, a positive machine time replaces the status text with a formatted
        // duration. With time 0, the status switch below runs instead.
        if ("5019".equals(deviceTestItem.getType()) && deviceTestItem.getMachineTime() > 0) {
            holder.status.setText(DurationFormatter.formatDuration(null, deviceTestItem.getMachineTime()));
            holder.status.setTextColor(0xff2DBE60);
        } else {
            // Every status branch sets the text, so a recycled row never keeps the previous
            // entry's label.
            switch (deviceTestItem.getStatus()) {
            case 0:
                holder.status.setText(R.string.device_test_status_wait);
                holder.status.setTextColor(0xff777777);
                break;

            case 1:
                holder.status.setText(R.string.device_test_status_pass);
                holder.status.setTextColor(0xff2DBE60);
                break;

            case 2:
                holder.status.setText(R.string.device_test_status_deny);
                holder.status.setTextColor(0xffff0000);
                break;

            default:
                holder.status.setText("");
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        TextView status;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.text1);
            status = (TextView) itemView.findViewById(R.id.text2);
        }
    }

    /**
     * Keeps the caller's list reference, so later changes to that list only show after another
     * notify.
     */
    public void setItems(List<DeviceTestEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
