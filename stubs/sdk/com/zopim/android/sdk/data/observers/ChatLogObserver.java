// Stand-in for the Zopim chat SDK (Zendesk Chat v1: not served here; its chat server cannot be had).
package com.zopim.android.sdk.data.observers;

import com.zopim.android.sdk.model.items.RowItem;
import java.util.TreeMap;

public interface ChatLogObserver {

    void update(TreeMap<String, RowItem> chatItems);
}
