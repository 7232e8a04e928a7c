/*
 * Binds gift JSON objects to exchange_row rows that show the title and point text and an icon
 * loaded from the API. Recycled rows are reused as they come, and only newly inflated rows pass
 * through CorrectSizeUtil. Every field is read with getString, so a missing title, point or id
 * throws JSONException. The empty catch then returns the row with only the fields set before the
 * failure updated, and the later views keep what they held.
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

public class ExchangeAdaptor extends ArrayAdapter<JSONObject> {
    private LayoutInflater _inflater;
    CorrectSizeUtil mCorrectSizeUtil;

    public ExchangeAdaptor(Context context, int textViewResourceId,
                           List<JSONObject> objects) {
        super(context, textViewResourceId, objects);
        this._inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The context must be an Activity for this cast.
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
                v = this._inflater.inflate(R.layout.exchange_row, null);
                mCorrectSizeUtil.correctSize(v);
            }

            TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(item.getString("title"));
            TextView point = (TextView) v.findViewById(R.id.point);
            point.setText(item.getString("point"));

            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            // Cleared before the load so a reused row does not show the previous gift's icon while
            // the request runs.
            icon.setImageResource(android.R.color.transparent);

            // For id 7 the requested URL is dataApiRoot + "gift/1/image/7/icon".
            ImageLoader.getInstance().displayImage(
                    DataModel.apiLink("gift/1/image/" + item.getString("id")
                            + "/icon"), icon);

        } catch (JSONException exception) {
        }
        return v;

    }
}
