/*
 * Shows a friend's name and login, looked up by the FRIEND_ID intent extra, and finishes at once
 * if no friend matches. Empty fields hide their rows. The delete action is offered only for
 * friends of type 0. A share row opens ShareVehiclesActivity for the same friend.
 */
package ru.dalbeza.project1.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.models.Friend;
import ru.dalbeza.project1.util.Utils;

/**
 * Friend information.
 */
@Deprecated
public class FriendActivity extends BaseActivity {

    /**
     * Intent extra key, read here and passed on to ShareVehiclesActivity with the friend's id.
     */
    public static final String FRIEND_ID = "friend_id";

    private Friend mFriend;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friend_activity);
        actionBarWithBackButton(true);

        final int friendId = getIntent().getIntExtra(FRIEND_ID, -1);
        mFriend = Friend.get(getContentResolver(), friendId);
        // -1 when the extra is absent; with no matching friend, nothing is shown and the activity
        // closes.
        if (mFriend == null) {
            Log.e(Utils.getMethodName(), "Friend with id " + friendId + " does not exist");
            finish();
            return;
        }

        updateViewsWithFriend(mFriend);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        // With no friend, returning false means no options menu is shown.
        if (mFriend == null) return false;

        menuInflater.inflate(R.menu.friend_menu, menu);

        // Any type other than 0 hides the delete action.
        if (mFriend.type != 0) {
            final MenuItem deleteItem = menu.findItem(R.id.actionDelete);
            deleteItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home closes the activity directly, unlike a back-stack pop.
            finish();
            break;
        case R.id.actionDelete:
            onDeleteClick();
            break;
        }

        return true;
    }

    private void onDeleteClick() {
    }

    private void updateViewsWithFriend(final Friend friend) {
        // getName is given the "noname" string to use as the title when the friend has no name.
        getSupportActionBar().setTitle(friend.getName(getString(R.string.noname)));

        setValue(R.id.friend_name, getString(R.string.name), friend.name);
        setValue(R.id.friend_login, getString(R.string.login), friend.login);

        final ViewGroup shareVehicleLayout = (ViewGroup)findViewById(R.id.share_vehicles);
        final TextView actionName = (TextView)shareVehicleLayout.findViewById(R.id.action_name);
        actionName.setText(getString(R.string.share_vehicles));
        shareVehicleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(FriendActivity.this, ShareVehiclesActivity.class);
                intent.putExtra(FRIEND_ID, mFriend.id);
                startActivity(intent);
            }
        });
    }

    /**
     * A null or empty value hides the whole labeled row; otherwise it fills the row's title and
     * value views. The row view is returned either way.
     */
    private ViewGroup setValue(int baseViewId, String labelText, String valueText) {
        final ViewGroup baseView = (ViewGroup)findViewById(baseViewId);
        if (valueText == null || valueText.isEmpty()) {
            baseView.setVisibility(View.GONE);
        } else {
            baseView.setVisibility(View.VISIBLE);
            ((TextView)baseView.findViewById(R.id.title)).setText(labelText);
            ((TextView)baseView.findViewById(R.id.value)).setText(valueText);
        }
        return baseView;
    }

}
