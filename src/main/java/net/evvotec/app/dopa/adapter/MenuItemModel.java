/*
 * Holds one navigation menu entry, built either from string and icon resource ids or from a title
 * and icon URL.
 */
package net.evvotec.app.dopa.adapter;

public class MenuItemModel {

    public boolean isProfile;
    public int iconRes;
    public int titleRes;
    public String title;
    public String action;
    public String iconURL;
    public boolean isHeader;

    /**
     * Resource-based entries leave title and iconURL null.
     */
    public MenuItemModel(String action, int titleRes, int iconRes, boolean header) {
        this.action = action;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.isHeader = header;
        this.isProfile = false;
    }

    public MenuItemModel(String action, int titleRes, int iconRes) {
        this(action, titleRes, iconRes, false);
    }

    public MenuItemModel(String action, String title, String iconURL) {
        // Only the action "profile" marks a profile entry, and this constructor sets both resource
        // ids to 0.
        this.isProfile = "profile".equals(action);
        this.action = action;
        this.titleRes = 0;
        this.iconRes = 0;

        this.title = title;
        this.iconURL = iconURL;
        this.isHeader = false;
    }
}
