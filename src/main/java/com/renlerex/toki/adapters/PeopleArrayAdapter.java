/*
 * Binds each Person to a square cell in a people grid, showing the name, the distance and a
 * profile picture. Cells are inflated from people_grid_row, sized to the grid's column width, and
 * keep their child views in a ViewHolder tag. Distance text comes from FormattingUtil, and
 * pictures load through a Volley ImageLoader that all instances share.
 */
package com.renlerex.toki.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.renlerex.toki.R;
import com.renlerex.toki.Views.MeasurableColumnGridView;
import com.renlerex.toki.datamodel.Person;
import com.renlerex.toki.utils.FormattingUtil;
import com.renlerex.toki.utils.RequestManager;

import java.util.ArrayList;

/**
 * This adapter is used for showing people around
 * me.
 */
public class PeopleArrayAdapter extends ArrayAdapter<Person> {

    private final Context context;
    /**
     * Shared across instances and created on the first getView from the application context.
     */
    private static ImageLoader _imageLoader;

    public static class ViewHolder {
        NetworkImageView picture;
        TextView name;
        TextView distance;
    }

    public PeopleArrayAdapter(Context context, ArrayList<Person> objects) {
        super(context, R.layout.people_grid_row, objects);
        this.context = context;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.people_grid_row, parent, false);

            // Square cells sized to the grid's column width
            MeasurableColumnGridView grid = (MeasurableColumnGridView)parent;
            // The parent must be a MeasurableColumnGridView or the cast throws. The size is
            // applied only when a cell is inflated, so a recycled cell keeps the column width it
            // was created with.
            int columnWidth = grid.getColumnWidth();
            convertView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));

            TextView name = (TextView) convertView.findViewById(R.id.nameText);
            TextView distance = (TextView) convertView.findViewById(R.id.distanceText);
            NetworkImageView picture = (NetworkImageView) convertView.findViewById(R.id.personImage);

            holder = new ViewHolder();
            holder.name = name;
            holder.distance = distance;
            holder.picture = picture;

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        Person item = getItem(position);

        holder.name.setText(item.Name);
        // This grid formats distance with FormattingUtil, not with the getDistanceText helper that
        // ChatArrayAdapter defines.
        holder.distance.setText(FormattingUtil.getDistanceText(item.Distance));

        if (_imageLoader == null) {
            _imageLoader = RequestManager.getInstance(getContext().getApplicationContext()).getImageLoader();
        }

        // The picture URL is built from the person's UserID alone.
        String url = "https://chat-server.example/userPic/%s/profile.png";
        url = String.format(url, item.UserID);

        // Clearing first stops a recycled cell from showing the previous person's picture while
        // the new one loads.
        holder.picture.setImageUrl(null, _imageLoader); // Clear out the image
        holder.picture.setImageUrl(url, _imageLoader);

        return convertView;
    }

    /**
     * True, meaning empty, gives GONE and false gives VISIBLE, the same mapping as
     * MessageArrayAdapter's helper.
     */
    public static int boolToVisibility(boolean isEmpty) {
        return isEmpty ? View.GONE : View.VISIBLE;
    }
}
