/*
 * Lists exchanged gifts as stamp_row rows with a status icon, a date, the title and the gift icon.
 * The status icon and the date field to show come from the "status" and "used" fields. These are
 * compared with the text "null" because getString returns a JSON null as that string. New rows are
 * scaled once through CorrectSizeUtil, recycled ones are refilled in place, and a missing field
 * ends the fill silently through the empty catch.
 */
package com.belvalix.digistamp.model;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belvalix.digistamp.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StampAdaptor extends ArrayAdapter<JSONObject> {
	private LayoutInflater _inflater;

	CorrectSizeUtil mCorrectSizeUtil;

	public StampAdaptor(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		this._inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCorrectSizeUtil = CorrectSizeUtil.getInstance((Activity) context);
		mCorrectSizeUtil.setIsUseTag(false);
	}

	// セル要素に表示するコンテンツをセット
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		try {
			JSONObject item = getItem(position);
			v = convertView;
			if (convertView == null) {
				v = this._inflater.inflate(R.layout.stamp_row, null);
				mCorrectSizeUtil.correctSize(v);
			}

			int status = 0;
			String date = null;

			// For example, status "bad_url" gives statusicon4, and any other non-null status gives
			// statusicon3, both with the queued date. With a null status, a null "used" gives
			// statusicon1 with the queued date, while a real "used" value gives statusicon2 with
			// the used date.
			if (item.getString("status").equals("null") == false) {

				if (item.getString("status").equals("bad_url")) {
					status = R.drawable.log_koukan_statusicon4;
				} else {
					status = R.drawable.log_koukan_statusicon3;
				}
				date = "queued";
			} else {

				if (item.getString("used").equals("null")) {
					status = R.drawable.log_koukan_statusicon1;
					date = "queued";
				} else {
					status = R.drawable.log_koukan_statusicon2;
					date = "used";
				}
			}

			ImageView statusView = (ImageView) v.findViewById(R.id.status);
			statusView.setImageResource(status);
			TextView dateView = (TextView) v.findViewById(R.id.date);
			// date holds a key name, "queued" or "used", not a value; that field is read here and
			// split onto two lines at each space.
			dateView.setText(item.getString(date).replace(" ", "\n"));
			TextView name = (TextView) v.findViewById(R.id.name);
			name.setText(item.getString("title"));

			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			icon.setImageResource(android.R.color.transparent);

			ImageLoader.getInstance().displayImage(
					DataModel.apiLink("gift/1/image/" + item.getString("id")
							+ "/icon"), icon);

		} catch (JSONException exception) {
		}
		return v;

	}
}
