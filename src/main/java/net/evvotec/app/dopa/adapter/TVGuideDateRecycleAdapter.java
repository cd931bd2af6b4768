/*
 * Shows the TV guide's dates, one XmlDom per day whose text is a date string parsed by
 * Utils.parseStdDate. On Android TV a row shows the weekday and full date on a background color
 * per weekday. Elsewhere it shows a short date, is checked when the date is today or earlier, is
 * activated when selected, and forwards clicks to the OnItemClickListener. setSelection rebinds
 * the old and new rows, and getTodayPosition finds the row equal to mDtNow.
 */
package net.evvotec.app.dopa.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.androidquery.util.XmlDom;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.evvotec.app.dopa.Globals;
import net.evvotec.app.dopa.R;
import net.evvotec.util.Utils;

import org.jetbrains.annotations.NotNull;

/**
 * Adapter for the TV guide date recyclerview
 */
public class TVGuideDateRecycleAdapter extends RecyclerView.Adapter<TVGuideDateRecycleAdapter.DateViewHolder> {
    private Activity mAct = null;
    private List<XmlDom> mList = null;
    /**
     * Today's date truncated to the day at construction; compared against each row's date.
     */
    private Date mDtNow = Utils.truncateDate(new Date());
    /**
     * Position shown as activated; 0 until setSelection is called.
     */
    private int mSelectedIndex = 0;

    public static class DateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected CheckedTextView text;
        protected OnItemClickListener listener;

        public DateViewHolder(View itemView) {
            super(itemView);
            text = (CheckedTextView) itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Passes the holder's current layout position.
                listener.onItemClick(v, getLayoutPosition());
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener mItemClickListener;

    public TVGuideDateRecycleAdapter(Activity act) {
        super();
        this.mAct = act;
    }

    public TVGuideDateRecycleAdapter(Activity act, List<XmlDom> list) {
        super();
        this.mAct = act;
        this.mList = list;
    }

    /**
     * mDtNow is truncated to the day, here and at construction. getTodayPosition needs that to get
     * an exact match.
     */
    public void setList(List<XmlDom> list) {
        this.mList = list;
        mDtNow = Utils.truncateDate(new Date());
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NotNull DateViewHolder holder, int position) {
        // The row's date string, also kept as the text view's tag.
        String strDate = (String) getItem(position);
        Date dtInRow = Utils.parseStdDate(strDate);

        holder.text.setTag(strDate);
        // The TV branch sets neither checked, activated nor the click listener; only the other
        // branch does.
        if(Utils.isAndroidTV(mAct)) {
            String dowShort = Utils.formatDateThaiBE(dtInRow, "EEEE");
            String dateStr = Utils.formatDateThaiBE(dtInRow, "d MMM yyyy");
            // Weekday name on the first line, the date on the second.
            String txtDate = dowShort + "\n" + dateStr;
            holder.text.setText(txtDate);

            Calendar c = Calendar.getInstance();
            c.setTime(dtInRow);
            int colorRes = R.color.color_gray;
            switch (c.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    colorRes = R.color.indicator_day_sunday;
                    break;
                case Calendar.MONDAY:
                    colorRes = R.color.indicator_day_monday;
                    break;
                case Calendar.TUESDAY:
                    colorRes = R.color.indicator_day_tuesday;
                    break;
                case Calendar.WEDNESDAY:
                    colorRes = R.color.indicator_day_wednesday;
                    break;
                case Calendar.THURSDAY:
                    colorRes = R.color.indicator_day_thursday;
                    break;
                case Calendar.FRIDAY:
                    colorRes = R.color.indicator_day_friday;
                    break;
                case Calendar.SATURDAY:
                    colorRes = R.color.indicator_day_saturday;
                    break;
            }
            // Background taken from the color resource picked for the row's weekday.
            holder.text.setBackgroundColor(mAct.getResources().getColor(colorRes));
        } else {
            holder.text.setText(Utils.formatDateThaiBE(dtInRow, "dd MMM yy"));
            // Checked when the row's date is on or before mDtNow: yesterday or today is checked,
            // tomorrow is not.
            holder.text.setChecked(mDtNow.compareTo(dtInRow) >= 0);

            holder.text.setActivated(mSelectedIndex == position);

            // The listener is given to holders on each bind, so one set later reaches a holder
            // only when it rebinds.
            holder.listener = mItemClickListener;
        }

        Globals.setFontKanda(holder.text, true);
    }

    @Override
    @NotNull
    public DateViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_epg_date, parent, false);
        DateViewHolder cvh = new DateViewHolder(v);
        return cvh;
    }

    public Object getItem(int position) {
        // Returns the node's text; with no list the result is the empty string. There is no range
        // check.
        return mList != null ? mList.get(position).text() : "";
    }

    public void setSelection(int position) {
        int prevPosition = mSelectedIndex;
        mSelectedIndex = position;
        // Both rows rebind so the old one loses the activated state and the new one gains it;
        // selecting the same position notifies it twice.
        notifyItemChanged(prevPosition);
        notifyItemChanged(mSelectedIndex);
    }

    public int getTodayPosition() {
        // Stays -1 when no row falls on today.
        int position = -1;

        if(mList != null) {
            int n = mList.size();
            for (int i = 0; i < n; ++i) {
                String strDate = mList.get(i).text();
                Date dtInRow = Utils.parseStdDate(strDate);

                // Only an exact match counts, so a parsed date is found only when it carries no
                // time of day, matching the truncated mDtNow.
                int result = mDtNow.compareTo(dtInRow);
                if(result == 0) {
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    public void SetOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
