/*
 * Describes one slider item as an image URL, a clickable flag and a web URL, fixed after
 * construction because there are no setters; the no-argument constructor leaves both URLs null and
 * clickable false.
 */
package com.draravex.esports786.DataHolder;

public class SliderData {
    private String imageUrl;
    private boolean clickable;
    private String webUrl;

    public SliderData() {}

    public SliderData(String imageUrl, boolean clickable, String webUrl) {
        this.imageUrl = imageUrl;
        this.clickable = clickable;
        this.webUrl = webUrl;
    }

    public String getImageUrl() { return imageUrl; }
    public boolean isClickable() { return clickable; }
    public String getWebUrl() { return webUrl; }
}
