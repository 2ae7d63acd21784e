/*
 * Binds each Person to a member-list row that shows the name, the formatted date of the member's
 * last message and a profile picture. Rows are inflated from member_list_row with their child
 * views cached in a ViewHolder tag. Pictures load through a Volley ImageLoader that all instances
 * share, fetched lazily from RequestManager.
 */
package com.renlerex.toki.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.renlerex.toki.R;
import com.renlerex.toki.datamodel.Person;
import com.renlerex.toki.utils.DateUtil;
import com.renlerex.toki.utils.RequestManager;

import java.util.ArrayList;

/**
 * This adapter is used to display a list of members.
 */
public class MemberArrayAdapter extends ArrayAdapter<Person> {

    private final Context context;
    /**
     * Shared across all instances and created on the first getView from the application context.
     */
    private static ImageLoader _imageLoader;

    public static class ViewHolder {
        NetworkImageView picture;
        TextView name;
        TextView lastMessageTime;
    }

    public MemberArrayAdapter(Context context, ArrayList<Person> objects) {
        super(context, R.layout.people_grid_row, objects);
        this.context = context;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A view without a holder tag is treated like a missing one, and a new row is inflated and
        // tagged.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.member_list_row, parent, false);

            TextView name = (TextView) convertView.findViewById(R.id.nameText);
            TextView lastMessageTime = (TextView) convertView.findViewById(R.id.lastMessageTimeText);
            NetworkImageView picture = (NetworkImageView) convertView.findViewById(R.id.personImage);

            holder = new ViewHolder();
            holder.name = name;
            holder.lastMessageTime = lastMessageTime;
            holder.picture = picture;

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        Person item = getItem(position);

        holder.name.setText(item.Name);
        // The last message date goes through DateUtil, the same formatter the chat and message
        // lists use.
        holder.lastMessageTime.setText(DateUtil.getFormattedDate(item.getLastMessageDate()));

        if (_imageLoader == null) {
            _imageLoader = RequestManager.getInstance(getContext().getApplicationContext()).getImageLoader();
        }

        // The picture URL depends only on the member's UserID, so every row for the same user
        // requests the same image.
        String url = "https://chat-server.example/userPic/%s/profile.png";
        url = String.format(url, item.UserID);

        // Clearing first stops a recycled row from showing the previous member's picture while the
        // new one loads.
        holder.picture.setImageUrl(null, _imageLoader); // Clear out the image
        holder.picture.setImageUrl(url, _imageLoader);

        return convertView;
    }
}
