package com.fw.gps.by.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Folder rows of CameraPathSettings: "b1" leads back to the root, "b2" up one level, any other
 * row shows the folder's name. items and paths are index-aligned.
 */
public class MyAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> items;
	private List<String> paths;

	public MyAdapter(Context context, List<String> it, List<String> pa) {
		mInflater = LayoutInflater.from(context);
		items = it;
		paths = pa;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return paths.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView text = (TextView) (convertView != null ? convertView : mInflater.inflate(
				android.R.layout.simple_list_item_1, parent, false));
		String item = items.get(position);
		if (item.equals("b1")) {
			text.setText("返回根目录 /");
		} else if (item.equals("b2")) {
			text.setText("返回上一级 ..");
		} else {
			text.setText(item);
		}
		return text;
	}
}
