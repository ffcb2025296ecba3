/*
 * Compound row that inflates a layout with two text views and an arrow image into itself and
 * exposes chainable setters. Each constructor first inflates and then binds the child views. The
 * two constructors that take attributes then apply XML attributes, which needs the views already
 * bound. Disabling the view hides the arrow.
 */
package ru.dalbeza.project1.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.dalbeza.project1.R;

public class CompoundArrowedView extends RelativeLayout {
	private TextView _firstTextView;
	private TextView _secondTextView;
	private ImageView _arrow;

	private Context mContext;
	private Drawable _icon;

	//Layout Inflater
	private LayoutInflater layoutInflater;

	public CompoundArrowedView(Context context) {
		super(context);
		mContext = context;
		inflate();
		bindViews();
	}

	public CompoundArrowedView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		mContext = context;
		inflate();
		bindViews();
		applyAttributes(context, attributeSet);
	}

	/**
	 * Reads styleable entries 4 (a drawable that replaces the arrow image) and 3 (a string for the
	 * first text) by position. The TypedArray is recycled in finally even if reading throws. Views
	 * change only for non-null values, so the layout's defaults stay otherwise.
	 */
	private void applyAttributes(Context context, AttributeSet attributeSet) {
		String bindingTableName;
		Resources.Theme theme = context.getTheme();
		TypedArray attributes = theme.obtainStyledAttributes(attributeSet, R.styleable.CompoundArrowedView, 0, 0);
		try {
			_icon = attributes.getDrawable(4);
			bindingTableName = attributes.getString(3);
		} finally {
			if (attributes != null) {
				attributes.recycle();
			}
		}
		if (_icon != null) {
			_arrow.setImageDrawable(_icon);
		}
		if (bindingTableName != null) {
			_firstTextView.setText(bindingTableName);
		}
	}

	public CompoundArrowedView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		mContext = context;
		inflate();
		bindViews();
		applyAttributes(context, attributeSet);
	}


	/**
	 * attachToRoot true puts the layout's children directly under this RelativeLayout, which is
	 * what lets bindViews find them with findViewById.
	 */
	private void inflate() {
		layoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_two_text_view_and_arrow, this, true);
	}

	private void bindViews() {
		_firstTextView = (TextView) findViewById(R.id.first_text_view);
		_secondTextView = (TextView) findViewById(R.id.second_text_view);
		_arrow = (ImageView) findViewById(R.id.arrow);
	}

	/**
	 * Takes a string resource id. Each setter returns this, so calls can be chained.
	 */
	public CompoundArrowedView setFirstText(int text) {
		_firstTextView.setText(text);
		return this;
	}

	public CompoundArrowedView setSecondText(int text) {
		_secondTextView.setText(text);
		return this;
	}

	public CompoundArrowedView setSecondText(String text) {
		_secondTextView.setText(text);
		return this;
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden arrow also frees its space in the row.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		_arrow.setVisibility(enabled ? View.VISIBLE : View.GONE);

	}
}
