package ru.dalbeza.project1.ui.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.SearchedFriend;

/**
 * Adapter for the search friend list.
 * User can add non-friends directly from the list.
 */
public class SearchedFriendListAdapter extends ArrayAdapter<SearchedFriend> {

    private int mResource;
    private Context mContext;

    private OnAddFriendClickListener mOnAddFriendListener;
    private LayoutInflater mLayoutInflater;

    /**
     * Constructor.
     * @param context current context.
     * @param resource id of layout resource for list item.
     * @param onAddFriendListener callback for add friends buttons.
     */
    public SearchedFriendListAdapter(Context context, int resource,
                                     OnAddFriendClickListener onAddFriendListener) {
        super(context, resource);
        mContext = context;
        mResource = resource;
        mLayoutInflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mOnAddFriendListener = onAddFriendListener;
    }

    /**
     * Provide view for row of list.
     * @param position Position of the item within the adapter's data set of the item whose view we want.
     * @param convertView Old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible
     *                    to convert this view to display the correct data, this method can create a new view.
     * @param parent The parent that this view will eventually be attached to
     * @return View for rendering list elemrnt.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so a view is inflated only when none is passed in. Every field below
        // must be set on every call, or a reused row keeps the previous item's text and
        // visibility.
        if (convertView == null)
            convertView = mLayoutInflater.inflate(mResource, parent, false);
        SearchedFriend currentFriend = getItem(position);
        ((TextView)convertView.findViewById(R.id.title)).setText(currentFriend.name);

        TextView subtitleView = (TextView)convertView.findViewById(R.id.subtitle);
        // A friend's subtitle shows the "added" string instead of the login.
        if (currentFriend.isFriend)
            subtitleView.setText(mContext.getString(R.string.added_to_friends));
        else
            subtitleView.setText(currentFriend.login);

        final ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.progress_bar);
        final ImageView addButton = (ImageView)convertView.findViewById(R.id.add_button);

        // A row is in one of three states: already a friend (no button, no spinner), request in
        // progress (spinner only), or addable (button only). Both views are set in each branch
        // because a recycled row may still hold another state.
        if (currentFriend.isFriend) {
            addButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        } else if (currentFriend.isProcessed) {
            progressBar.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.INVISIBLE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }

        // The click listener is replaced on every bind, so a recycled button reports this row's
        // position.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener the add button does nothing.
                if (mOnAddFriendListener != null) {
                    // The item is looked up when the click happens, so it reflects the adapter's
                    // contents at that moment.
                    SearchedFriend friend = getItem(position);
                    mOnAddFriendListener.onAddFriendClick(friend);
                }
            }
        });

        return convertView;
    }

    /**
     * Only friends are enabled in search friend list.
     * @param position Index of the item whose view we want.
     * @return True if the item is enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        // Only existing friends are clickable rows. Non-friends can only be acted on through the
        // add button.
        SearchedFriend friend = getItem(position);
        return friend.isFriend;
    }

    /**
     * Interface that is using as callback for the add buttons.
     */
    public interface OnAddFriendClickListener {
        /**
         * Triggered when the add button of a list element is clicked.
         * @param friend user that represents by clicked list element.
         */
        void onAddFriendClick(SearchedFriend friend);
    }

}
