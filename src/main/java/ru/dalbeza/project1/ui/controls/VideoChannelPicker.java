/*
 * Shows a horizontal strip of camera-channel buttons and reports which one the user taps. The
 * constructor that takes a channel count builds the button labels, passes them to a
 * CamButtonsAdapter and attaches a click handler. On a tap, the handler moves the adapter's
 * highlighted position and sends the channel number, read from the tapped view's tag, to the
 * listener. setListener must be called before the first tap, because the handler calls the
 * listener directly.
 */
package ru.dalbeza.project1.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.adapter.CamButtonsAdapter;

public class VideoChannelPicker extends RecyclerView {
    private ArrayList<String> mCamArray;
    private Context mContext;

    public VideoChannelPicker(Context context, int countChannels) {
        super(context);
        setContext(context, countChannels);
    }

    public void setContext (Context context, int countChannels){
        mContext = context;

        // The horizontal layout is reversed and stacked from the end, so the label order built by
        // createCamButtonArray appears mirrored across the strip.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, true);
        layoutManager.setStackFromEnd(true);
        setLayoutManager(layoutManager);

        createCamButtonArray(countChannels);

        mAdapter = new CamButtonsAdapter (mCamArray);
        setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new CamButtonsAdapter.CamButtonClickListener(){
           @Override
           public void onItemClick(int selectedPosition, View view){
               // The channel number comes from the view's tag rather than from the position, so
               // the adapter must tag each button with an Integer.
               int selectedChannel = (int) view.getTag();
               Log.d("mCamPicker", String.valueOf(selectedChannel));
               int oldSelectedPosition = mAdapter.selectedPosition;
               mAdapter.selectedPosition = selectedPosition;
               // Both the old and the new positions are refreshed, so the previous button loses
               // its highlight and the tapped one gains it.
               mAdapter.notifyItemChanged(oldSelectedPosition);
               mAdapter.notifyItemChanged(selectedPosition);
               onChannelSelectedListener.onChannelSelected(selectedChannel, selectedPosition);
           }
        });
    }

    private void createCamArray() {

    }
    private void createCamButtonArray(int countChannels) {
        mCamArray = new ArrayList<>();
        // Labels count down, followed by the all-cameras string. For example, 3 channels give "3",
        // "2", "1" and then all_cams, and 0 channels give only the all_cams entry.
        for (int i = countChannels; i>0; i--) {
                 mCamArray.add( String.valueOf(i));
        }
            mCamArray.add(mContext.getString(R.string.all_cams)) ;
    }
    /**
     * This constructor and the next do not call setContext, so the strip has no layout manager or
     * adapter until setContext is called.
     */
    public VideoChannelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public VideoChannelPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CamButtonsAdapter mAdapter;

    public interface VideoChannelPickerListener{
        void onChannelSelected(int selectedChannel, int selectedPosition);
    }

    private VideoChannelPickerListener onChannelSelectedListener = null;
    public void setListener(VideoChannelPickerListener videoChannelPickerListener){
        this.onChannelSelectedListener = videoChannelPickerListener;
    }
}
