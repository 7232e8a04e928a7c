/*
 * Binds a list of ad JSON objects to ListView rows built from the ad_row layout. getView reuses a
 * recycled row when one is passed in, and only freshly inflated rows go through CorrectSizeUtil.
 * Each row shows the title, subtitle and point text and loads an icon from the API by the item's
 * id. Items with a non-null "section" value are reported as disabled, so they cannot be tapped.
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

public class AdAdaptor extends ArrayAdapter<JSONObject> {
	private LayoutInflater _inflater;
	CorrectSizeUtil mCorrectSizeUtil;

	public AdAdaptor(Context context, int textViewResourceId,
			List<JSONObject> objects) {
		super(context, textViewResourceId, objects);
		this._inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context must be an Activity because it is cast here for CorrectSizeUtil.getInstance.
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
				v = this._inflater.inflate(R.layout.ad_row, null);
				// Only new rows are passed to correctSize; a recycled convertView already went
				// through it when it was first inflated.
				mCorrectSizeUtil.correctSize(v);
			}

			TextView ad = (TextView) v.findViewById(R.id.ad);
			// optString does not throw for a missing key, unlike the getString call for the id
			// below.
			ad.setText(item.optString("title"));
			TextView category = (TextView) v.findViewById(R.id.category);
			category.setText(item.optString("subtitle"));
			TextView point = (TextView) v.findViewById(R.id.point);
			point.setText(item.optString("point"));

			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			// Clearing the image first keeps a recycled row from showing the previous item's icon
			// while the new one loads.
			icon.setImageResource(android.R.color.transparent);
			// For id 42 the request goes to dataApiRoot + "ad/1/image/42"; a missing id throws,
			// and the catch returns the row with its text set but no new image request.
			ImageLoader.getInstance().displayImage(
					DataModel.apiLink("ad/1/image/" + item.getString("id")),
					icon);

		} catch (JSONException exception) {
		}
		return v;

	}

	// セクション行はタップできないようにする
	public boolean isEnabled(int position) {
		JSONObject item = getItem(position);
		// isNull is true for a missing key and for JSON null, so ordinary items are enabled and
		// only rows with a real "section" value are not.
		return item.isNull("section");
	}
}
