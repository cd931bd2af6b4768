package net.evvotec.util;

/**
 * A link the app opens: a feed item or a web page, with its title, thumbnail and html detail.
 */
public class LinkHolder {
    public int id = 0;
    public String title = "";
    public String linkUrl = "";
    public String imageUrl = "";
    public String htmlContent = "";

    public LinkHolder() {
    }

    public LinkHolder(int id, String title, String linkUrl, String imageUrl, String htmlContent) {
        this.id = id;
        this.title = title;
        this.linkUrl = linkUrl;
        this.imageUrl = imageUrl;
        this.htmlContent = htmlContent;
    }
}
