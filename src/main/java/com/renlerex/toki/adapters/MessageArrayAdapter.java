/*
 * Binds ChatMessage items to chat rows in reverse list order and picks one of two layouts
 * depending on whether the active user sent the message. getView resolves the item at the mirrored
 * index, reuses or inflates a row whose ViewHolder type matches, then fills the sender line, the
 * text or picture caption, the avatar and the attachment image. Click handlers on the avatar and
 * on the attachment open PersonFragment or AttachmentFragment in MainActivity's container. A text
 * row for an authorization request opens a dialog that sends the approval or rejection through
 * ApiHandler, and all images load through one Volley ImageLoader shared across instances.
 */
package com.renlerex.toki.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.renlerex.toki.Fragments.AttachmentFragment;
import com.renlerex.toki.Fragments.PersonFragment;
import com.renlerex.toki.R;
import com.renlerex.toki.Views.CircleNetworkImageView;
import com.renlerex.toki.activities.MainActivity;
import com.renlerex.toki.datamodel.ChatMessage;
import com.renlerex.toki.utils.ApiHandler;
import com.renlerex.toki.utils.DateUtil;
import com.renlerex.toki.utils.RequestManager;
import com.renlerex.toki.utils.SessionManager;

import java.util.ArrayList;

/**
 * This adapter is used to show the list of messages
 * of a chat.
 */
public class MessageArrayAdapter extends ArrayAdapter<ChatMessage> {

    private final Context context;
    private static ImageLoader _imageLoader;

    /**
     * Values of ChatMessage.MessageType; of these, only the authorization request type changes how
     * a row behaves.
     */
    private static final int MESSAGE_TYPE_DEFAULT = 0;
    private static final int MESSAGE_TYPE_AUTHORIZATION_REQUEST = 1;

    public static class ViewHolder {
        CircleNetworkImageView chatIcon;
        NetworkImageView attachment;
        TextView author;
        TextView lastMessage;
        TextView timestamp;
        ImageView attachmentProgress;
        /**
         * The layout kind the row currently holds, 0 for others' messages and 1 for the user's
         * own; getView compares it to decide whether a recycled row can be reused.
         */
        int type;
    }

    public MessageArrayAdapter(Context context, ArrayList<ChatMessage> objects) {
        super(context, R.layout.message_list_row, objects);
        this.context = context;
    }


    /**
     * The view types double as indexes into _layouts, so they must stay 0 and 1 and agree with
     * getViewTypeCount.
     */
    private static final int ITEM_VIEW_TYPE_MESSAGE_BY_OTHERS = 0;
    private static final int ITEM_VIEW_TYPE_MESSAGE_BY_ME = 1;

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    /**
     * A message counts as mine when its UserID equals the active user's id. The position is used
     * as given here, without the reversal that getView applies.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage item = getItem(position);
        final boolean messageIsMine = item.UserID.equals(SessionManager.getInstance().userSession.getActiveUserId());
        return messageIsMine ? ITEM_VIEW_TYPE_MESSAGE_BY_ME : ITEM_VIEW_TYPE_MESSAGE_BY_OTHERS;
    }

    /**
     * Indexed by view type: others' messages use chat_message_list_row and the user's own use
     * chat_message_list_row_mine.
     */
    int[] _layouts = new int[] { R.layout.chat_message_list_row, R.layout.chat_message_list_row_mine };
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Messages are shown in reverse order
        final int viewType = getItemViewType(getCount() - position - 1);

        // Besides an untagged view, a recycled row whose holder type differs from the needed type
        // is rebuilt, because the two layouts use different child ids. The needed type is computed
        // from the mirrored index.
        if (convertView == null || convertView.getTag() == null || ((ViewHolder)convertView.getTag()).type != viewType) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(_layouts[viewType], parent, false);

            // The two layouts give the same parts different ids, so the switch picks the set for
            // the layout just inflated; the _right ids belong to the user's own layout.
            int messageDescriptionID = 0;
            int timestampID = 0;
            int personIconID = 0;
            int attachmentID = 0;
            int attachmentProgressID = 0;

            switch (viewType) {
                case ITEM_VIEW_TYPE_MESSAGE_BY_OTHERS:
                    messageDescriptionID = R.id.messageText;
                    timestampID = R.id.timestampText;
                    personIconID = R.id.chatImage;
                    attachmentID = R.id.attachment;
                    attachmentProgressID = R.id.attachmentProgress;
                    break;
                case ITEM_VIEW_TYPE_MESSAGE_BY_ME:
                    messageDescriptionID = R.id.messageText_right;
                    timestampID = R.id.timestampText_right;
                    personIconID = R.id.chatImage_right;
                    attachmentID = R.id.attachment_right;
                    attachmentProgressID = R.id.attachmentProgress_right;
                    break;
            }

            TextView lastMessage = (TextView) convertView.findViewById(messageDescriptionID);
            TextView timestamp = (TextView) convertView.findViewById(timestampID);
            CircleNetworkImageView chatIcon = (CircleNetworkImageView) convertView.findViewById(personIconID);
            NetworkImageView attachment = (NetworkImageView) convertView.findViewById(attachmentID);
            ImageView attachmentProgress = (ImageView) convertView.findViewById(attachmentProgressID);

            final ViewHolder holder = new ViewHolder();
            holder.lastMessage = lastMessage;
            holder.timestamp = timestamp;
            holder.chatIcon = chatIcon;
            holder.attachment = attachment;
            holder.attachmentProgress = attachmentProgress;

            holder.chatIcon.setDefaultImageResId(R.drawable.toki_circle);
            holder.chatIcon.setErrorImageResId(R.drawable.toki_circle);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Recorded after both branches so that the next reuse check sees the layout this row
        // actually holds.
        holder.type = viewType;

        // Mirrored index: with 10 messages, position 0 shows item 9 and position 9 shows item 0.
        final ChatMessage item = getItem(getCount() - position - 1);
        String timestamp;

        CharSequence messageDateString = DateUtil.getFormattedDate(item.TimeStamp);

        // Other people's messages prefix the sender, giving "UserName • date"; the user's own
        // messages show only the date.
        if (viewType != ITEM_VIEW_TYPE_MESSAGE_BY_ME) {
            timestamp = String.format("%s \u2022 %s", item.UserName, messageDateString);
        }
        else {
            timestamp = messageDateString.toString();
        }

        holder.timestamp.setText(timestamp);
        // Text messages show ChatMessage and attachment messages show PictureText as a caption.
        // This class's boolToVisibility turns an empty string into GONE, so an attachment without
        // a caption hides the text view.
        String description = TextUtils.isEmpty(item.AttachmentID) ? item.ChatMessage : item.PictureText;
        holder.lastMessage.setText(description);
        holder.lastMessage.setVisibility(boolToVisibility(TextUtils.isEmpty(description)));
        // Hidden here when there is no attachment id; the branch below sets the final visibility
        // of the attachment in both cases.
        holder.attachment.setVisibility(boolToVisibility(TextUtils.isEmpty(item.AttachmentID)));

        if (_imageLoader == null) {
            _imageLoader = RequestManager.getInstance(getContext().getApplicationContext()).getImageLoader();
        }

        String url = "https://chat-server.example/userPic/%s/profile.png";
        url = String.format(url, item.UserID);

        holder.chatIcon.setImageUrl(null, _imageLoader);
        holder.chatIcon.setImageUrl(url, _imageLoader);

        // Cleared on every bind so a recycled row never keeps the previous message's picture,
        // whether or not this message has one.
        holder.attachment.setImageUrl(null, _imageLoader); // Clear out the image

        // Drop a listener left over from a recycled row
        holder.lastMessage.setOnClickListener(null);
        holder.lastMessage.setClickable(false);

        // Attachment rows show the picture and start the progress animation, and the progress
        // image's drawable must be an AnimationDrawable or the cast fails. The attachment URL
        // combines the chat id and the attachment id.
        if (!TextUtils.isEmpty(item.AttachmentID)) {
            holder.attachment.setVisibility(View.VISIBLE);
            holder.attachmentProgress.setVisibility(View.VISIBLE);
            ((AnimationDrawable)holder.attachmentProgress.getDrawable()).start();

            String urlAttachment = "https://chat-server.example/chatPic/%s/%s.png";
            urlAttachment = String.format(urlAttachment, item.ChatID, item.AttachmentID);

            holder.attachment.setImageUrl(urlAttachment, _imageLoader);
        }
        else {
            holder.attachment.setVisibility(View.GONE);
            holder.attachmentProgress.setVisibility(View.GONE);

            // Only text rows can carry an authorization request; tapping the text asks the active
            // user whether to admit the sender into the chat.
            if (item.MessageType == MESSAGE_TYPE_AUTHORIZATION_REQUEST) {
                holder.lastMessage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Build the dialog and set up the button click handlers
                        String desc = String.format(context.getResources().getString(R.string.authorize_into_chat_description), item.UserName);
                        builder.setMessage(desc)
                                .setPositiveButton(R.string.authorize_into_chat_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The last argument is false for the positive button and
                                        // true for the negative one, and each choice is confirmed
                                        // with a long toast that names the user.
                                        ApiHandler.authorizeOrRejectUserIntoChat(context.getApplicationContext(), item.ChatID, item.UserID, false);
                                        String authorized = String.format(context.getResources().getString(R.string.authorize_user_is_authorized), item.UserName);
                                        Toast.makeText(context ,authorized, Toast.LENGTH_LONG).show();
                                    }
                                })
                                .setNegativeButton(R.string.authorize_into_chat_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ApiHandler.authorizeOrRejectUserIntoChat(context.getApplicationContext(), item.ChatID, item.UserID, true);
                                        String disAuthorized = String.format(context.getResources().getString(R.string.authorize_user_is_rejected), item.UserName);
                                        Toast.makeText(context ,disAuthorized, Toast.LENGTH_LONG).show();
                                    }
                                });

                        // Create the AlertDialog object and show it
                        builder.create().show();
                    }
                });
            }
        }

        // Both listeners below are set on every bind and capture the current item, so they replace
        // the ones left from the row's previous message. The context must be a MainActivity,
        // because both handlers cast it to reach its support FragmentManager.
        holder.chatIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment newFragment = new PersonFragment();

                Bundle args = new Bundle();
                args.putString("UserID", item.UserID);
                args.putString("UserName", item.UserName);

                newFragment.setArguments(args);

                // Replaces the container with the person screen and adds the change to the back
                // stack, so Back returns to the chat.
                final FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
                final FragmentTransaction ft = fragmentManager.beginTransaction();

                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.replace(R.id.container, newFragment, "PersonFragment").addToBackStack("PersonFragment").commit();
            }
        });

        holder.attachment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is set on rows without an attachment as well, so taps on them are
                // ignored here.
                if (!TextUtils.isEmpty(item.AttachmentID)) {
                    final FragmentManager fragmentManager = ((MainActivity) context).getSupportFragmentManager();
                    final FragmentTransaction ft = fragmentManager.beginTransaction();

                    // A fragment already tagged "Attachment" is reused and reattached first if it
                    // was detached; otherwise a new one is created.
                    Fragment newFragment = fragmentManager.findFragmentByTag("Attachment");

                    if (newFragment == null) {
                        newFragment = new AttachmentFragment();
                    }
                    else if (newFragment.isDetached()){
                        ft.attach(newFragment);
                    }

                    Bundle args = new Bundle();
                    args.putString("ChatID", item.ChatID);
                    args.putString("AttachmentID", item.AttachmentID);
                    newFragment.setArguments(args);

                    // The four animations are for enter, exit, pop enter and pop exit, in that
                    // order.
                    ft.setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_right_fade, R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left_fade);
                    ft.replace(R.id.container, newFragment, "Attachment").addToBackStack("Attachment").commit();
                }
            }
        });

        return convertView;
    }

    /**
     * Takes whether the content is empty: true gives GONE and false gives VISIBLE, the reverse
     * sense of ChatArrayAdapter's helper with the same name.
     */
    public static int boolToVisibility(boolean isEmpty) {
        return isEmpty ? View.GONE : View.VISIBLE;
    }

}
