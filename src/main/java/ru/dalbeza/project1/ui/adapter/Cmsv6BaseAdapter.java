/*
 * Base for list adapters that keep a filtered list, which getCount, getItem and getView read, and
 * an original list, both filled as copies by setData. Subclasses build new rows in
 * createConvertView and bind rows, new or recycled, in freshConvertView; getView chooses between
 * the two.
 */
package ru.dalbeza.project1.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public abstract class Cmsv6BaseAdapter<T>  extends BaseAdapter
		implements Filterable {


	private LayoutInflater mLayoutInflater;
	protected Context mContext;

	public List<T> mFilteredData;

	public List<T> mOriginalData;

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				return null;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

			}
		};
	}

	protected abstract View createConvertView(int position);

	public void clear() {
		// Returns early when no original list exists, so a list passed only to the two-argument
		// constructor is left uncleared.
		if (mOriginalData == null) {
			return;
		}
		mOriginalData.clear();
		if (mFilteredData == null) {
			return;
		}
		mFilteredData.clear();
	}

	public int getCount() {
		if (mFilteredData == null) {
			return 0;
		}
		return mFilteredData.size();
	}

	public List<T> getData() {
		return mFilteredData;
	}

	protected LayoutInflater getLayoutInflater() {
		return mLayoutInflater;
	}

	public T getItem(int position) {
		if (mFilteredData == null) {
			return null;
		}
		return mFilteredData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions past the end of the filtered list, or any position when it is empty, yield
		// null instead of a row.
		if (position >= this.getData().size() || this.getData().size() == 0) {
			return null;
		}
		return this.freshConvertView(convertView == null ? this.createConvertView(position) : convertView, position);
	}

	protected abstract View freshConvertView(View convertView, int position);

	protected Cmsv6BaseAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
		this.mContext = context;
	}

	/**
	 * Keeps the given list by reference as the filtered list only; the original list stays null
	 * until setData.
	 */
	protected Cmsv6BaseAdapter(Context context, List<T> data) {
		this(context);
		this.mFilteredData = data;
	}

	public void release() {

	}

	public void remove(T data) {
		if (mFilteredData == null) {
			return;
		}
		mFilteredData.remove(data);
	}

	/**
	 * Both lists become separate copies, so later removals from the filtered list touch neither
	 * the original list nor the caller's list.
	 */
	public void setData(List<T> data) {

		// copy to minimal side effects;
		mFilteredData = new ArrayList<T>(data);
		mOriginalData = new ArrayList<T>(data);
	}

}
