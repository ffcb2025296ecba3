/*
 * Hosts the share-vehicles list fragment for one friend and passes it the friend id from the
 * launching intent.
 */
package ru.dalbeza.project1.ui.activity;

import android.os.Bundle;

import ru.dalbeza.project1.R;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.fragments.ShareVehiclesListFragment;

public class ShareVehiclesActivity extends BaseActivity {
	public static final String FRIEND_ID = "friend_id";
	private Integer mFriendId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_vehicles_activity);
		actionBarWithBackButton(true);

		// A missing extra yields -1, which is still passed to the fragment.
		mFriendId = getIntent().getIntExtra(FRIEND_ID, -1);
		setTitle(getString(R.string.share_vehicles));

		getSupportFragmentManager().beginTransaction().
				replace(R.id.frameLayout, ShareVehiclesListFragment.newInstance(mFriendId)).commit();
	}
}
