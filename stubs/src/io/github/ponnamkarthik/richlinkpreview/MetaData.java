// Stand-in for the rich link preview library: what was read off a page. Missing values are "".
package io.github.ponnamkarthik.richlinkpreview;

public class MetaData {

    String url = "";
    String title = "";
    String description = "";
    String imageurl = "";
    String sitename = "";
    String mediatype = "";
    String favicon = "";

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageurl() {
        return imageurl;
    }

    public String getSitename() {
        return sitename;
    }

    public String getMediatype() {
        return mediatype;
    }

    public String getFavicon() {
        return favicon;
    }
}
