/*
 * Feeds a GridView one ImageView per face in the list, the position doubling as the item id. The
 * cell height is fixed once in the constructor from the set type, and getView builds a view only
 * when none is recycled, then sets the face's drawable.
 */
package com.galtaza.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;

/**
 * One page of the face picker grid: each cell shows a face's drawable, cartoon faces (type 3) in
 * larger cells.
 */
public class FaceAdapter extends BaseAdapter {
	private final Context context;
	private final List<ChatEmoji> emojis;
	private final int cellSize;

	public FaceAdapter(Context context, List<ChatEmoji> emojis, int type) {
		this.context = context;
		this.emojis = emojis;
		float density = context.getResources().getDisplayMetrics().density;
		// 72dp for cartoon faces and 44dp otherwise, in pixels: at density 2 that is 144 or 88.
		cellSize = (int) ((type == 3 ? 72 : 44) * density);
	}

	@Override
	public int getCount() {
		return emojis.size();
	}

	@Override
	public Object getItem(int position) {
		return emojis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, cellSize));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// An eighth of the cell on each side, 11px for an 88px cell, so the drawable sits
			// centred with a margin.
			int padding = cellSize / 8;
			imageView.setPadding(padding, padding, padding, padding);
		}
		// Set on every call, as a recycled view still shows the face it had before.
		imageView.setImageResource(emojis.get(position).getId());
		return imageView;
	}
}
