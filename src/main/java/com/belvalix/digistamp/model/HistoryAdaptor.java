/*
 * Shows point-history entries as history_row rows. Each row holds the "created" timestamp split
 * over lines, the "type_name" description, an icon chosen from the point value and entry type, and
 * the point amount with a "pt" suffix. New rows are scaled once by CorrectSizeUtil, and recycled
 * rows are refilled in place. A missing field throws JSONException, which the empty catch
 * swallows, so the row is left partly refilled.
 */
package com.belvalix.digistamp.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvalix.digistamp.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdaptor extends ArrayAdapter<JSONObject> {
	private LayoutInflater _inflater;
	CorrectSizeUtil mCorrectSizeUtil;

	public HistoryAdaptor(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		this._inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCorrectSizeUtil = CorrectSizeUtil.getInstance((Activity) context);
		mCorrectSizeUtil.setIsUseTag(false);
	}

	// セル要素に表示するコンテンツをセット
	@SuppressLint("ViewHolder")
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		try {
			JSONObject item = getItem(position);
			v = convertView;
			if (convertView == null) {
				v = this._inflater.inflate(R.layout.history_row, null);
				mCorrectSizeUtil.correctSize(v);
			}

			TextView date = (TextView) v.findViewById(R.id.date);
			// Each space becomes a line break, so a date and a time separated by a space show on
			// two lines.
			date.setText(item.getString("created").replace(" ", "\n"));
			TextView description = (TextView) v
					.findViewById(R.id.description);
			description.setText(item.getString("type_name"));
			int icon = 0;

			// Negative points take priority over type. For example, "-500" gives log_icon_koukan,
			// "100" with type "ad_history" gives log_icon_dl, and any other non-negative entry
			// gives log_icon_game.
			if (Integer.valueOf(item.getString("point")) < 0) {
				icon = R.drawable.log_icon_koukan;
			} else {
				if (item.getString("type").equals("ad_history")) {
					icon = R.drawable.log_icon_dl;
				} else {
					icon = R.drawable.log_icon_game;
				}
			}

			ImageView image = (ImageView) v.findViewById(R.id.icon);
			image.setImageResource(icon);

			TextView point = (TextView) v.findViewById(R.id.point);
			// The raw string is shown with the suffix, so "-500" reads "-500pt".
			point.setText(item.getString("point") + "pt");

		} catch (JSONException exception) {
		}
		return v;

	}
}
