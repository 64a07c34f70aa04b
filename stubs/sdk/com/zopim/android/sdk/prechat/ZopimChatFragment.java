// Stand-in for the Zopim chat SDK (Zendesk Chat v1: not served here; its chat server cannot be had).
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.zopim.android.sdk.api.ZopimChatApi;

/** The chat screen (pre-chat form first): once attached, it tells its ChatListener activity the chat is loaded. */
public class ZopimChatFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChatListener) {
            ((ChatListener) context).onChatLoaded(ZopimChatApi.resume((Activity) context));
        }
    }
}
