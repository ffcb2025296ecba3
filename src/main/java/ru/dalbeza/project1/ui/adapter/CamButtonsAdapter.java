/*
 * Feeds a RecyclerView of camera buttons, one per name in the list, marking the button at
 * selectedPosition as selected and tagging each with its index counted from the end of the list.
 * Taps go to one listener held in a static field, so setOnItemClickListener on any instance
 * replaces it for all instances, and it has to be set before the first tap.
 */
package ru.dalbeza.project1.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.dalbeza.project1.R;

public class CamButtonsAdapter extends RecyclerView.Adapter<CamButtonsAdapter.CamHolder> {

    private static String LOG_TAG = "CamButtonsAdapter";
    private static CamButtonClickListener camButtonClickListener;
    /**
     * Starts at the list size, one past the last position, so no button is selected until a caller
     * changes it; three names give 3, while positions run 0 to 2.
     */
    public int selectedPosition = 0;

    private List<String> mDataset;


    public static class CamHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView camSelected;
        ImageView camImage;

        public CamHolder(View v) {
            super(v);
            camSelected = v.findViewById(R.id.camName);
            camImage = v.findViewById(R.id.camImage);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the holder's current adapter position, not the reversed index stored as the
            // tag.
            camButtonClickListener.onItemClick(getAdapterPosition(), view);
        }
    }

    public CamButtonsAdapter(List<String> myDataset) {
        mDataset = myDataset;
        selectedPosition = myDataset.size();
    }

    @Override
    public CamHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.channel_button, parent, false);
        return new CamHolder(v);
    }

    @Override
    public void onBindViewHolder(CamHolder holder, int position) {

        if (position == selectedPosition) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }

        holder.camSelected.setText(mDataset.get(position));

        // Reverse index: with four names, position 0 gets tag 3 and position 3 gets tag 0.
        holder.itemView.setTag(mDataset.size() - position - 1);
    }

    @Override
    public int getItemCount() {
        if(mDataset == null) {
            return 5;
        }
        return mDataset.size();
    }

    public interface CamButtonClickListener {
        void onItemClick(int position, View v);
    }

    public void setOnItemClickListener(CamButtonClickListener clickListener) {
        CamButtonsAdapter.camButtonClickListener = clickListener;
    }
}
