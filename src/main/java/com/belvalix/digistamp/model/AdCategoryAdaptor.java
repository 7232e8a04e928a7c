/*
 * Renders category JSON objects as ad_category rows that show the "name" text and an icon marking
 * the chosen category. The public selectedIndex, which starts at 0, picks the row that gets the
 * tameru_on image, and every other row gets tameru. A change to selectedIndex shows up when rows
 * are next drawn through getView. parentActivity is a public field that is set from outside.
 */
package com.belvalix.digistamp.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvalix.digistamp.AdActivity;
import com.belvalix.digistamp.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdCategoryAdaptor extends ArrayAdapter<JSONObject> {
	private LayoutInflater _inflater;
	CorrectSizeUtil mCorrectSizeUtil;
	public AdActivity parentActivity;
	public int selectedIndex = 0;

	public AdCategoryAdaptor(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		this._inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCorrectSizeUtil = CorrectSizeUtil.getInstance(parentActivity);
		mCorrectSizeUtil.setIsUseTag(false);
	}

	// セル要素に表示するコンテンツをセット
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		try {
			v = convertView;
			if (convertView == null) {
				v = this._inflater.inflate(R.layout.ad_category, null);
				mCorrectSizeUtil.correctSize(v);
			}

			JSONObject item = getItem(position);

			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(item.getString("name"));

			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			// Tags the icon with its position as a string, for example "3" for the fourth row.
			icon.setTag(String.valueOf(position));

		} catch (JSONException exception) {
		}

		// Looked up again outside the try, so the selected or plain image is still set when
		// reading "name" threw.
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		// The plain image is set first because a recycled row may still carry the highlighted one.
		icon.setImageResource(R.drawable.tameru);
		if (position == selectedIndex) {
			icon.setImageResource(R.drawable.tameru_on);
		}
		return v;

	}
}
