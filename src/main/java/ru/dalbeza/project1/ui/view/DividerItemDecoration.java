package ru.dalbeza.project1.ui.view;

import android.content.Context;

/**
 * Divider between RecyclerView rows, drawn with the theme's android:listDivider. The drawing is
 * androidx's; orientation is 0 for a horizontal list and 1 for a vertical one.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

	public DividerItemDecoration(Context context, int orientation) {
		super(context, orientation);
	}
}
