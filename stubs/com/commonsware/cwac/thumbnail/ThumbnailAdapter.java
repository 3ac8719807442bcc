// Stand-in for com.commonsware.cwac.thumbnail.ThumbnailAdapter (cwac-thumbnail, not available):
// the real one wraps a ListAdapter and loads web images into ImageViews tagged with a URL. No
// view in this app is tagged so, and this stand-in only passes every call to the wrapped adapter.
package com.commonsware.cwac.thumbnail;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.commonsware.cwac.cache.SimpleWebImageCache;

public class ThumbnailAdapter extends BaseAdapter implements WrapperListAdapter {
	private final ListAdapter wrapped;

	public ThumbnailAdapter(Activity host, ListAdapter wrapped, SimpleWebImageCache<?, ?> cache, int[] imageIds) {
		this.wrapped = wrapped;
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return wrapped.getView(position, convertView, parent);
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return wrapped.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		wrapped.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		wrapped.unregisterDataSetObserver(observer);
	}

	// Observers are registered on the wrapped adapter, so the change is announced there.
	@Override
	public void notifyDataSetChanged() {
		if (wrapped instanceof BaseAdapter)
			((BaseAdapter) wrapped).notifyDataSetChanged();
		else
			super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		if (wrapped instanceof BaseAdapter)
			((BaseAdapter) wrapped).notifyDataSetInvalidated();
		else
			super.notifyDataSetInvalidated();
	}
}
