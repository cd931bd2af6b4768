/*
 * Describes one adapter row: a type that selects its layout, a title used by header and text rows,
 * and XML content used by the program rows.
 */
package net.evvotec.app.dopa.adapter;

import com.androidquery.util.XmlDom;

public class XmlListItemModel {
    /**
     * Values run from 0 with no gaps because the adapter reports POPULAR + 1 view types.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_TEXT = 1;
    public static final int VIEW_TYPE_VOD = 2;
    public static final int VIEW_TYPE_RECOMMEND = 3;
    public static final int VIEW_TYPE_POPULAR = 4;

    public int type;
    public String title;
    public XmlDom xmlContent;

    public XmlListItemModel(int type, String title, XmlDom content) {
        this.type = type;
        this.title = title;
        this.xmlContent = content;
    }

    /**
     * XML-backed rows get an empty title.
     */
    public XmlListItemModel(int type, XmlDom content) {
        this(type, "", content);
    }

    public XmlListItemModel(String title) {
        this(VIEW_TYPE_HEADER, title, null);
    }

}
