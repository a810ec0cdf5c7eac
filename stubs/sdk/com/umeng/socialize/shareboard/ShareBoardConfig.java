// Stand-in for the Umeng share SDK's share-board settings
// (com.umeng.socialize.shareboard.ShareBoardConfig), which is not served. The board itself is not
// drawn (see ShareAction.open), so the settings are taken and not used.
package com.umeng.socialize.shareboard;

public class ShareBoardConfig {

    public static final int SHAREBOARD_POSITION_BOTTOM = 3;
    public static final int BG_SHAPE_NONE = 0;

    public void setShareboardPostion(int position) {
    }

    public void setTitleText(String text) {
    }

    public void setTitleTextColor(int color) {
    }

    public void setTitleVisibility(boolean visible) {
    }

    public void setCancelButtonVisibility(boolean visible) {
    }

    public void setMenuItemBackgroundShape(int shape) {
    }
}
