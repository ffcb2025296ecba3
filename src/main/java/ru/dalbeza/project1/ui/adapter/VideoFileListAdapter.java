/*
 * Shows recorded video files as rows with start time, duration, 1-based camera number, a file-type
 * icon and play and download buttons. createConvertView builds a row with its holder, and
 * freshConvertView binds the item at a position to it. ItemFilter rebuilds mFilteredData from
 * mOriginalData by camera channel, and getPosition finds the first filtered file on a given day.
 * Button taps are reported to the PlaybackItemClick given at construction, with the row position
 * and an ActionType.
 */
package ru.dalbeza.project1.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.cmsv6.RecordFile;
import ru.dalbeza.project1.util.DateHelper;

public class VideoFileListAdapter extends Cmsv6BaseAdapter<RecordFile> {

    @Override
    public Filter getFilter() {
        // A new filter is returned on every call, and every one of them writes into the same
        // mFilteredData.
        return new ItemFilter();
    }

    /**
     * Tells the click callback whether the play button or the download button was tapped.
     */
    public enum ActionType {
        watch, download

    }

    private PlaybackItemClick mItemClick;
    private Activity mActivity;

    public VideoFileListAdapter(Activity activity, PlaybackItemClick itemClick) {
        super(activity);
        this.mItemClick = itemClick;
        mActivity = activity;
    }

    /**
     * No PlaybackItemClick is set here, so the null checks in the button listeners make taps do
     * nothing.
     */
    public VideoFileListAdapter(Activity activity, List<RecordFile> mData) {
        super(activity, mData);
        mActivity = activity;
    }

    @Override
    protected View createConvertView(int position) {
        //Inflate a new row view and keep its child views in a holder.
        View convertView = getLayoutInflater().inflate(R.layout.video_file_list_item, null);
        VideoFileListItem holder = new VideoFileListItem();
        holder.tvBeginTime = (TextView) convertView.findViewById(R.id.tvBeginTime);
        holder.tvCamNo = (TextView) convertView.findViewById(R.id.tvCamNo);
        holder.tvDuration = (TextView) convertView.findViewById(R.id.tvDuration);
        holder.btnPlayFile = (ImageButton) convertView.findViewById(R.id.btn_video_file_play);
        holder.btnDownloadFile = (ImageButton) convertView.findViewById(R.id.btn_download_video_file);
        holder.imgFileLocation = (ImageView) convertView.findViewById(R.id.ivVideoFileLocation);
        holder.imgFileType = (ImageView) convertView.findViewById(R.id.ivFileType);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    protected View freshConvertView(View convertView, final int position) {
        //Find needed items' references and update view by currentItem.
        VideoFileListItem holder = (VideoFileListItem) convertView.getTag();
        RecordFile currentItem = getItem(position);
        holder.tvBeginTime.setText(currentItem.getBeginTimeAsString());
        // Duration is end minus begin, passed to the localized interval formatter; e.g. begin 3600
        // and end 3900 gives 300.
        int duration = currentItem.getEndTime() - currentItem.getBeginTime();
        String durationLabel = DateHelper.getVideoFileLocalizedInterval(duration);
        holder.tvDuration.setText(durationLabel);
        // Channels are zero-based in the data, so channel 0 is shown as camera 1.
        String camNo = String.valueOf(currentItem.getChn() + 1);
        holder.tvCamNo.setText(camNo);
        // Only file type 1 shows the type icon. INVISIBLE, unlike GONE, keeps the icon's space in
        // the layout.
        if (currentItem.getFileType() == 1) {
            holder.imgFileType.setVisibility(View.VISIBLE);

        } else {
            holder.imgFileType.setVisibility(View.INVISIBLE);
        }

        // The icon reflects isPlaying only at bind time, so the list has to be refreshed after
        // that flag changes.
        if (currentItem.getIsPlaying()) {
            holder.btnPlayFile.setBackground(mActivity.getDrawable(R.drawable.stop_video));
        } else {
            holder.btnPlayFile.setBackground(mActivity.getDrawable(R.drawable.play_video));
        }

        // Listeners are replaced on every bind and capture this call's position, so a recycled row
        // reports its current item.
        holder.btnPlayFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mItemClick != null) {
                    mItemClick.onPlaybackItemClick(position, ActionType.watch);
                }
            }
        });
        holder.btnDownloadFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mItemClick != null) {
                    mItemClick.onPlaybackItemClick(position, ActionType.download);
                }

            }
        });

        return convertView;
    }

    public final static class VideoFileListItem {
        public TextView tvBeginTime;
        public TextView tvCamNo;
        public TextView tvDuration;
        public ImageButton btnPlayFile;
        public ImageButton btnDownloadFile;
        public ImageView imgFileLocation;
        public ImageView imgFileType;
        public ImageView imgSnapShot;
    }

    public interface PlaybackItemClick {
        void onPlaybackItemClick(int position, ActionType actionType);
    }

    /**
     * Calendar.MONTH is zero-based, so 1 is added before comparing with the record's month; e.g. a
     * March date gives 3. Returns the index in mFilteredData of the first file on that day, or -1
     * if there is none.
     */
    public int getPosition(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        List<RecordFile> filteredData =
                mFilteredData.stream().filter(
                        item -> year == item.getYear()
                                && month == item.getMonth()
                                && day == item.getDay()

                ).collect(Collectors.toList());
        if (filteredData.size() > 0)
        {
            RecordFile itemNeed = filteredData.get(0);
            // The stream keeps list order, so this is the earliest matching entry's index.
            int position = mFilteredData.indexOf(itemNeed);
            return position;
        } else {
            return -1;
        }

    }

    public class ItemFilter extends Filter implements ru.dalbeza.project1.ui.adapter.ItemFilter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            List<RecordFile> resultList = new ArrayList<>();
            // The constraint must be a decimal, 1-based camera number; parseInt throws
            // NumberFormatException for anything else. "0" keeps every file, while e.g. "3" keeps
            // files on channel 2.
            int searchChannel = Integer.parseInt(constraint.toString()) - 1;
            if (searchChannel == -1) {
                resultList.addAll(mOriginalData);
            } else {
                String filterString = constraint.toString().toLowerCase().trim();
                for (RecordFile recordFile : mOriginalData) {
                    if (recordFile.getChn() == searchChannel) {
                        resultList.add(recordFile);
                    }
                }
            }

            filterResults.values = resultList;
            filterResults.count = resultList.size();
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Publishing runs on the UI thread. If no filtered list exists, results are dropped
            // and the view is not refreshed.
            if (mFilteredData == null)
                return;

            // Contents are replaced in place, so the list object the adapter reads stays the same;
            // null results leave it empty.
            mFilteredData.clear();
            if (results.values != null) {
                mFilteredData.addAll((List<RecordFile>) results.values);
            }
            notifyDataSetChanged();
        }
    }
}
