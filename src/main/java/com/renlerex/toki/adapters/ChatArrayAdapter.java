/*
 * Binds each ChatDescription to a chat-list row and caches the row's child views in a ViewHolder
 * kept as the view's tag, so recycled rows skip the view lookups. getView fills the texts from the
 * item, then calls chatNeedsRequestToJoin and chatWasAuthorized. These combine the item's
 * IsPersonal, IsPrivate and isFollowing flags with the active user from SessionManager and
 * PrivateChatApprovalDao to choose between the chat's real content and a request-to-join
 * placeholder, and to toggle the lock icons. Profile pictures come from a URL built from
 * getOtherUserId and load through one Volley ImageLoader that every instance shares.
 */
package com.renlerex.toki.adapters;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.renlerex.toki.R;
import com.renlerex.toki.Views.CircleNetworkImageView;
import com.renlerex.toki.datamodel.ChatDescription;
import com.renlerex.toki.utils.DateUtil;
import com.renlerex.toki.utils.RequestManager;
import com.renlerex.toki.utils.SessionManager;
import com.renlerex.toki.utils.UIUtil;
import com.renlerex.toki.utils.dal.PrivateChatApprovalDao;

import java.util.List;

/**
 * This adapter is used to show the list of chats.
 */
public class ChatArrayAdapter extends ArrayAdapter<ChatDescription> {

    private final Context context;
    /**
     * Shared by all instances of the adapter and created lazily on the first getView from the
     * application context.
     */
    private static ImageLoader _imageLoader;

    /**
     * Child views of one inflated row, stored as the row's tag so that rebinding a recycled row
     * needs no findViewById calls.
     */
    public static class ViewHolder {
        CircleNetworkImageView chatIcon;
        TextView title;
        TextView distance;
        TextView author;
        TextView lastMessage;
        TextView date;
        TextView notificationCount;

        ImageView lockIcon;
        ImageView personalIcon;
        ImageView openLockIcon;
        TextView pendingText;
    }

    public ChatArrayAdapter(Context context, List<ChatDescription> objects) {
        super(context, R.layout.message_list_row, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A view without a tag was not inflated here, so it is treated like a missing view and a
        // fresh row is inflated.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.message_list_row, parent, false);

            TextView title = (TextView) convertView.findViewById(R.id.groupTitleText);
            TextView author = (TextView) convertView.findViewById(R.id.messageAuthorText);
            TextView lastMessage = (TextView) convertView.findViewById(R.id.messageText);
            TextView distance = (TextView) convertView.findViewById(R.id.distanceText);
            TextView date = (TextView) convertView.findViewById(R.id.messageDate);

            TextView notifyCount = (TextView) convertView.findViewById(R.id.notificationText);
            TextView pendingText = (TextView) convertView.findViewById(R.id.pendingAuthText);

            CircleNetworkImageView chatIcon = (CircleNetworkImageView) convertView.findViewById(R.id.chatImage);
            ImageView lockIcon = (ImageView) convertView.findViewById(R.id.lockImage);
            ImageView openLockIcon = (ImageView) convertView.findViewById(R.id.openLockImage);
            ImageView personalIcon = (ImageView) convertView.findViewById(R.id.personalImage);

            holder = new ViewHolder();
            holder.title = title;
            holder.author = author;
            holder.lastMessage = lastMessage;
            holder.date = date;
            holder.distance = distance;
            holder.chatIcon = chatIcon;
            holder.lockIcon = lockIcon;
            holder.openLockIcon = openLockIcon;
            holder.pendingText = pendingText;
            holder.personalIcon = personalIcon;
            holder.notificationCount = notifyCount;

            // Set once per inflated row because these settings persist across rebinds; the same
            // circle is used while loading, for a null URL and on failure.
            holder.chatIcon.setDefaultImageResId(R.drawable.toki_circle);
            holder.chatIcon.setErrorImageResId(R.drawable.toki_circle);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        ChatDescription item = getItem(position);

        // Personal chats are titled with the other participant's name through getAuthorText, and
        // other chats use their own Name.
        holder.title.setText(item.IsPersonal ? getAuthorText(item) : item.Name);
        // While the user must still ask to join, the sender, the last message and the date are
        // replaced by placeholder text or blanked.
        holder.author.setText(chatNeedsRequestToJoin(item) ? "Private Chat" : item.LastMessageUserName);
        holder.lastMessage.setText(chatNeedsRequestToJoin(item) ? "Ask to join this chat by tapping." : item.LastMessage);
        holder.date.setText(chatNeedsRequestToJoin(item) ? "" : DateUtil.getFormattedDate(item.LastUpdated));

        // A negative distance hides the label, and INVISIBLE keeps its space in the row; zero
        // still shows and reads "Here".
        int distanceInMeters = item.Distance;
        holder.distance.setVisibility(boolToVisibility(distanceInMeters >= 0));
        String distanceText = getDistanceText(distanceInMeters);
        holder.distance.setText(distanceText);
        holder.notificationCount.setText("" + item.notificationCount);
        // Created here rather than in the constructor, and kept in the static field so later rows
        // and other adapters reuse it.
        if (_imageLoader == null) {
            _imageLoader = RequestManager.getInstance(getContext().getApplicationContext()).getImageLoader();
        }

        // With no other user id the icon gets a null URL, so only the default circle shows.
        if (TextUtils.isEmpty(getOtherUserId(item))) {
            holder.chatIcon.setImageUrl(null, _imageLoader);
        }
        else {
            String url = "https://chat-server.example/userPic/%s/profile.png";
            url = String.format(url, getOtherUserId(item));

            // Clearing first makes a recycled row drop the previous chat's picture before the new
            // request is issued.
            holder.chatIcon.setImageUrl(null, _imageLoader); // Clear out the image
            holder.chatIcon.setImageUrl(url, _imageLoader);
        }

        holder.lockIcon.setVisibility(boolToVisibility(chatNeedsRequestToJoin(item)));
        holder.openLockIcon.setVisibility(boolToVisibility(chatWasAuthorized(item)));

        // The pending label depends only on whether a join request was recorded locally for this
        // user and chat, and is set independently of the lock icons above.
        boolean isAlreadyRequestedAuth = PrivateChatApprovalDao.
                getInstance(context).
                isPrivateChatAlreadyRequestedAuthorization(SessionManager.getInstance().userSession.getActiveUserId(), item.ChatID);
        holder.pendingText.setVisibility(boolToVisibility(isAlreadyRequestedAuth));

        holder.personalIcon.setVisibility(boolToVisibility(chatIsPersonal(item)));
        // Personal chats hide the author line because the title already names the other user.
        holder.author.setVisibility(boolToVisibility(!item.IsPersonal));

        // A count of exactly one goes through UIUtil.showView; any other count is shown when
        // positive and made invisible at zero or below.
        if (item.notificationCount == 1) {
            UIUtil.showView(holder.notificationCount);
        }
        else {
            holder.notificationCount.setVisibility(boolToVisibility(item.notificationCount > 0));
        }

        return convertView;
    }

    /**
     * For a personal chat started by the active user, the other side is SecondaryID; every other
     * case returns UserID, non-personal chats included. Example: a personal chat whose UserID
     * equals the active user's id yields SecondaryID.
     */
    public String getOtherUserId(ChatDescription item) {
        boolean activeUserStartedChat = item.IsPersonal && item.UserID.equals(SessionManager.getInstance().userSession.getActiveUserId());
        return activeUserStartedChat ? item.SecondaryID : item.UserID;
    }

    /**
     * Returns the placeholder for chats that still need a join request, the other participant's
     * name for personal chats, and otherwise the sender of the last message.
     */
    public String getAuthorText(ChatDescription item) {
        if (chatNeedsRequestToJoin(item)) {
            return "Private Chat";
        }

        return item.IsPersonal ? getOtherUserName(item) : item.LastMessageUserName;
    }

    /**
     * Unlike getOtherUserId this does not test IsPersonal, and getAuthorText calls it only for
     * personal chats. When the active user started the chat the other name is SecondaryUserName;
     * otherwise the chat's Name is used as the other user's name.
     */
    private String getOtherUserName(ChatDescription item) {
        boolean activeUserStartedChat = item.UserID.equals(SessionManager.getInstance().userSession.getActiveUserId());
        return activeUserStartedChat ? item.SecondaryUserName : item.Name;
    }

    private boolean chatIsPersonal(ChatDescription item) {
        return item.IsPersonal;
    }

    /**
     * True only for non-personal private chats that the user does not follow, and then only when
     * the local approval store has not authorized the active user. With no signed-in user the
     * request is always needed.
     */
    public boolean chatNeedsRequestToJoin(ChatDescription item) {
        if (!item.IsPersonal && item.IsPrivate && !item.isFollowing) {
            if (SessionManager.getInstance().userSession.hasUser()) {
                String userId = SessionManager.getInstance().userSession.getActiveUserId();
                return !PrivateChatApprovalDao.getInstance(context).isPrivateChatAuthorized(userId, item.ChatID);
            }

            // No user in the DB so we need to request
            return true;
        }

        return false;
    }

    /**
     * True for a non-personal private chat when the local store has approved the active user or
     * when the user follows the chat. Personal and public chats return false, so the open lock
     * shows only on private chats.
     */
    public boolean chatWasAuthorized(ChatDescription item) {
        if (!item.IsPersonal && item.IsPrivate) {
            if (SessionManager.getInstance().userSession.hasUser()) {
                String userId = SessionManager.getInstance().userSession.getActiveUserId();
                if (PrivateChatApprovalDao.getInstance(context).isPrivateChatAuthorized(userId, item.ChatID)) {
                    return true;
                }
            }

            return item.isFollowing;
        }

        return false;
    }

    /**
     * Traced examples: -5 and 0 give "Here", 250 gives "250m", 1500 gives "1.5km" with the default
     * locale's decimal separator, and 2000000 gives "Far away".
     */
    public String getDistanceText(int distanceInMeters) {
        return distanceInMeters <= 0 ? "Here" : distanceInMeters < 1000 ? distanceInMeters + "m" : distanceInMeters < 1000000 ? String.format("%.1fkm", (float)distanceInMeters / 1000.0F) : "Far away";
    }

    /**
     * Maps false to INVISIBLE rather than GONE, so hidden row elements keep their layout space.
     */
    public static int boolToVisibility(boolean showView) {
        return showView ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * On Lollipop and later, where ViewAnimationUtils exists, reveals the view in a circle that
     * grows from its centre to a radius equal to its larger side; older versions only make it
     * visible. The view must already be laid out, because the centre and the radius come from its
     * current width and height.
     */
    @SuppressLint("NewApi")
    public void showNotification(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int cx = view.getWidth() / 2;
            int cy = view.getHeight() / 2;
            int finalRadius = Math.max(view.getWidth(), view.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
            view.setVisibility(View.VISIBLE);
            anim.start();
        }
        else {
            view.setVisibility(View.VISIBLE);
        }
    }
}
