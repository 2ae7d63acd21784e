/*
 * Shows one chat image attachment. The chat and attachment ids from the fragment arguments are
 * formatted into an image URL, and a NetworkImageView loads it through the Volley ImageLoader that
 * RequestManager hands out.
 */
package com.renlerex.toki.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.renlerex.toki.R;
import com.renlerex.toki.utils.RequestManager;

/**
 * A fragment containing a simple view.
 */
public class AttachmentFragment extends Fragment {

    public AttachmentFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_attachment, null);

        NetworkImageView attachmentView = (NetworkImageView) rootView.findViewById(R.id.attachmentNetworkView);

        // ChatFragment's item click sets both keys before it shows this fragment.
        String attachmentId = getArguments().getString("AttachmentID");
        String chatId = getArguments().getString("ChatID");

        ImageLoader imageLoader = RequestManager.getInstance(getActivity().getApplicationContext()).getImageLoader();

        // A null URL is set first, so the view is reset before the new URL is assigned.
        attachmentView.setImageUrl(null, imageLoader);

        String imageUrl = "http://chat-service.example/chatPic/%s/%s.png";
        // The chat id fills the first placeholder and the attachment id the second. For example,
        // chat "12" and attachment "7" give the path chatPic/12/7.png.
        imageUrl = String.format(imageUrl, chatId, attachmentId);

        attachmentView.setImageUrl(imageUrl, imageLoader);

        return rootView;
    }
}
