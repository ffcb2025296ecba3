/*
 * Row that inflates the two_text_view layout into itself, binds two text views and an arrow, and
 * offers chainable setters. Each constructor inflates and then binds the views. Unlike
 * CompoundArrowedView, it reads no XML attributes. The string setter for the second text also
 * controls that text's visibility, and setEnabled shows or hides the arrow.
 */
package ru.dalbeza.project1.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.dalbeza.project1.R;

public class TwoTextView extends RelativeLayout {
	private TextView _firstTextView;
	private TextView _secondTextView;
	/**
	 * Kept as a plain View, since only its visibility is changed.
	 */
	private View _arrow;
	private Context mContext;

	//Layout Inflater
	private LayoutInflater layoutInflater;

	public TwoTextView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		mContext = context;
		inflate();
		bindViews();
	}

	public TwoTextView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		mContext = context;
		inflate();
		bindViews();
	}

	public TwoTextView(Context context) {
		super(context);
		mContext = context;
		inflate();
		bindViews();

	}

	private void inflate() {
		layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.two_text_view, this, true);
	}

	private void bindViews() {
		_firstTextView = (TextView) findViewById(R.id.first_text_view);
		_secondTextView = (TextView) findViewById(R.id.second_text_view);
		_arrow = findViewById(R.id.arrow);
	}

	public TwoTextView setFirstText(int tr) {
		_firstTextView.setText(tr);
		return this;
	}

	public TwoTextView setFirstText(String text) {
		_firstTextView.setText(text);
		return this;
	}

	public TwoTextView setSecondText(int stringResId) {
		_secondTextView.setText(stringResId);
		return this;
	}

	/**
	 * An empty string hides the second text with GONE, and any other text shows it. The text must
	 * not be null, since its length is read. The int overload leaves visibility alone, so a view
	 * hidden by an empty string stays hidden after a resource is set.
	 */
	public TwoTextView setSecondText(String text) {
		TextView textView =_secondTextView;
		textView.setText(text);
		_secondTextView.setVisibility(text.length() == 0 ? GONE: VISIBLE);
		return this;
	}

	/**
	 * The arrow is shown only while the view is enabled.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		_arrow.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
}
