/*
 * Fills each row of the app wall list from a CrossPromoItem: its title, and its icon either
 * downloaded by the shared ImageLoader from ico_url or taken from the drawable ico_local. Rows are
 * recycled, so every call sets both.
 */
package pl.oblevia.angrytalkingmonkey.crosspromo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import pl.oblevia.angrytalkingmonkey.R;

/**
 * Rows of the app wall: each item's title and icon, ico_url loaded by Universal Image Loader where
 * it is set, else the drawable ico_local.
 */
public class CrossPromoListViewAdapter extends ArrayAdapter<CrossPromoItem> {

    private final int layoutId;

    public CrossPromoListViewAdapter(Context context, int layoutId, List<CrossPromoItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a row the list hands back; inflating with the parent and false gives the row the
        // list's layout params without attaching it.
        final View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        final CrossPromoItem item = getItem(position);
        final ImageView icon = (ImageView) row.findViewById(R.id.icon);

        ((TextView) row.findViewById(R.id.title)).setText(item.title);
        // An empty url counts as no url.
        if (item.ico_url != null && item.ico_url.length() > 0) {
            ImageLoader.getInstance().displayImage(item.ico_url, icon);
        } else {
            // A recycled row may still have a download pending for its earlier item; cancelling it
            // keeps that image from landing over the local icon.
            ImageLoader.getInstance().cancelDisplayTask(icon);
            icon.setImageResource(item.ico_local);
        }
        return row;
    }
}
