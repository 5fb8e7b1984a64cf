/*
 * Holds one news article: Gson fills the annotated fields from JSON, and the object is passed
 * between Android components as a Parcelable. Many getters turn null into an empty string or an
 * empty list. The formatted-title getters collapse whitespace once and cache the result in fields.
 * The URL getters build an "article_<id>.json" file name from articleURL or articleNodeId, and the
 * date getters parse sourceUpdated and convert it to Europe/Berlin time. writeToParcel and the
 * Parcel constructor must keep the same field order. equals and hashCode are based on the node id.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.branetra.news.CustomApplication;
import com.branetra.news.utils.CommonUriUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Article implements Parcelable {
    @SerializedName("title")
    String title;
    @SerializedName("subTitle")
    String subTitle;
    String firstHeadline;
    String secondHeadline;
    @SerializedName("locationName")
    String locationName;
    @SerializedName("articleImage")
    String articleImage;
    @SerializedName("teaserText")
    String teaserText;
    String articleURL;
    String articleNodeId;
    String completeURLToJSON;
    String imageURL;
    String flipImageURL;

    String content;
    @SerializedName("galleries")
    ArrayList<Gallery> galleries;

    ArrayList<Video> videos;

    String sourceCreated;
    String sourceUpdated;

    String author;
    String ressortTitle;
    ArrayList<String> ressorts;
    Image leadingImage;

    boolean favourite;

    int index;

    String localPath;

    boolean infoArticle;

    String thumbnailURL;

    String formattedSubTitle;
    String formattedSubTitleUpperCase;
    String formattedRessortTitle;
    String formattedRessortTitleUpperCase;
    String formattedTitle;

    public Article() {
    }

    public String getArticleImage() {
        return articleImage;
    }

    /**
     * Returns "" for null. Otherwise it trims the text, collapses every whitespace run to one
     * space and, if asked, upper-cases it with the default locale. For example, "  Breaking\n\n
     * news " becomes "Breaking news".
     */
    private String getFormatted(String text, boolean uppercase) {
        String result;
        if (text == null)
            result = "";
        else {
            result = text.trim().replaceAll("\\s+|\\n", " ");
            if (uppercase)
                result = result.toUpperCase();
        }
        return result;
    }

    /**
     * The result is cached on the first call and returned afterwards, even if setTitle changes
     * title later.
     */
    public String getFormattedTitle() {
        String result;
        if (formattedTitle != null)
            result = formattedTitle;
        else {
            result = getFormatted(title, false);
            formattedTitle = result;
        }
        return result;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getAuthor() {
        return author;
    }

    public void setArticleNodeId(String articleNodeId) {
        this.articleNodeId = articleNodeId;
    }

    public Article setAuthor(String author) {
        this.author = author;
        return this;
    }

    public String getPlainTitle() {
        return title == null ? "" : title;
    }

    public Article setTitle(String title) {
        this.title = title;
        return this;
    }

    public Article setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        return this;
    }

    /**
     * Keeps a separate cache for each case variant, each filled on its first request.
     */
    public String getFormattedSubTitle(boolean uppercase) {
        String result;
        if (uppercase) {
            if (formattedSubTitleUpperCase != null)
                result = formattedSubTitleUpperCase;
            else {
                result = getFormatted(subTitle, true);
                formattedSubTitleUpperCase = result;
            }
        } else {
            if (formattedSubTitle != null)
                result = formattedSubTitle;
            else {
                result = getFormatted(subTitle, false);
                formattedSubTitle = result;
            }
        }
        return result;
    }

    public String getSubTitle() {
        return subTitle == null ? "" : subTitle;
    }

    /**
     * Follows the same caching rule as getFormattedSubTitle, using ressortTitle.
     */
    public String getFormattedRessortTitle(boolean uppercase) {
        String result;
        if (uppercase) {
            if (formattedRessortTitleUpperCase != null)
                result = formattedRessortTitleUpperCase;
            else {
                result = getFormatted(ressortTitle, true);
                formattedRessortTitleUpperCase = result;
            }
        } else {
            if (formattedRessortTitle != null)
                result = formattedRessortTitle;
            else {
                result = getFormatted(ressortTitle, false);
                formattedRessortTitle = result;
            }
        }
        return result;
    }

    public String getPlainRessortTitle() {
        return ressortTitle == null ? "" : ressortTitle;
    }

    /**
     * Splits the first entry on the literal separator "|||" and returns the last piece, so "a|||b"
     * gives "b" and an entry without the separator is returned whole.
     */
    public String getFirstRessortName() {
        String result;
        if (ressorts == null || ressorts.isEmpty())
            result = "";
        else {
            String ressortName = ressorts.get(0);
            String[] ressortNameParts = ressortName.split("\\|\\|\\|");
            result = ressortNameParts[ressortNameParts.length - 1];
        }
        return result;
    }

    public Article setLocationName(String locationName) {
        this.locationName = locationName;
        return this;
    }

    public Article setArticleImage(String articleImage) {
        this.articleImage = articleImage;
        return this;
    }

    /**
     * Falls back to flipImageURL when imageURL is null or empty.
     */
    public String getImageURL() {
        return TextUtils.isEmpty(imageURL) ? flipImageURL : imageURL;
    }

    public Article setTeaserText(String teaserText) {
        this.teaserText = teaserText;
        return this;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getTeaserText() {
        return teaserText == null ? "" : teaserText;
    }

    public Article setArticleURL(String articleURL) {
        this.articleURL = articleURL;
        return this;
    }

    public void setGalleries(ArrayList<Gallery> galleries) {
        this.galleries = galleries;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the URL unchanged if it already ends in ".json", otherwise wraps it, so "123"
     * becomes "article_123.json". Null stays null.
     */
    public String getArticleURL() {
        if (articleURL == null)
            return null;
        return articleURL.endsWith(".json") ? articleURL : "article_" + articleURL + ".json";
    }

    /**
     * Returns the raw articleURL, with no JSON file-name wrapping.
     */
    public String getShareUrl() {
        return articleURL;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setIsFavourite(boolean isFavourite) {
        favourite = isFavourite;
    }

    /**
     * Decides from articleNodeId alone, testing it with contains against five CustomApplication
     * constants; the infoArticle field is not read.
     */
    public boolean isInfoArticle() {
        if (TextUtils.isEmpty(articleNodeId))
            return false;
        return CustomApplication.NODE_ID_INFO_ABOUT.contains(articleNodeId) ||
                CustomApplication.NODE_ID_INFO_HELP.contains(articleNodeId) ||
                CustomApplication.NODE_ID_INFO_DATA_PRIVACY.contains(articleNodeId) ||
                CustomApplication.NODE_ID_INFO_AGB.contains(articleNodeId) ||
                CustomApplication.NODE_ID_INFO_IMPRESS.contains(articleNodeId);
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getFlipImageURL() {
        return flipImageURL;
    }

    public String getFirstHeadline() {
        return firstHeadline;
    }

    public String getSecondHeadline() {
        return secondHeadline;
    }

    public String getLocationName() {
        return locationName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns null when sourceUpdated is empty and the raw string when patternTo is empty.
     * Otherwise it parses with a literal ".000" fraction and retries without a fraction when that
     * format does not match. An input that fits neither format throws IllegalArgumentException
     * from the second parse.
     */
    public String getPublicDateWithPattern(String patternTo) {
        String result;
        if (TextUtils.isEmpty(sourceUpdated))
            result = null;
        else {
            if (TextUtils.isEmpty(patternTo))
                result = sourceUpdated;
            else {
                DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.000Z");
                DateTime dateTimeFrom;
                try {
                    dateTimeFrom = DateTime.parse(sourceUpdated, format);
                } catch (IllegalArgumentException e) {
                    format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
                    dateTimeFrom = DateTime.parse(sourceUpdated, format);
                }

                format = DateTimeFormat.forPattern(patternTo);
                format.withZone(DateTimeZone.forID("Europe/Berlin"));
                // The output is in Europe/Berlin time because the parsed value is converted to
                // that zone before it is formatted.
                result = dateTimeFrom.toDateTime(DateTimeZone.forID("Europe/Berlin")).toString(format);
            }
        }
        return result;
    }

    /**
     * Accepts only the format with the ".000" fraction. There is no fallback here, so any other
     * shape throws IllegalArgumentException.
     */
    public DateTime getPublicDateWithPattern() {
        DateTime result;
        if (TextUtils.isEmpty(sourceUpdated))
            result = null;
        else {
            DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.000Z");
            DateTime dateTimeFrom =  DateTime.parse(sourceUpdated, format);
            result = dateTimeFrom.withZone(DateTimeZone.forID("Europe/Berlin"));
        }
        return result;
    }

    /**
     * When articleNodeId is empty, derives the id from articleURL by removing "article_" and
     * ".json", so "article_123.json" gives "123". With both empty it returns "".
     */
    public String getArticleNodeId() {
        return TextUtils.isEmpty(articleNodeId) ? (TextUtils.isEmpty(articleURL) ? "" : articleURL.replaceAll("article_", "").replaceAll(".json", "")) : articleNodeId;
    }

    /**
     * A null list is replaced by a new empty list on each call, so adding to it does not change
     * the article.
     */
    public ArrayList<Gallery> getGalleries() {
        return galleries == null ? new ArrayList<Gallery>() : galleries;
    }

    public ArrayList<Video> getVideos() {
        return videos == null ? new ArrayList<Video>() : videos;
    }

    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }

    public boolean hasGalleries() {
        return galleries != null && !galleries.isEmpty();
    }

    public boolean hasVideos() {
        return videos != null && !videos.isEmpty();
    }

    /**
     * True only when there is no leading image with an alias source or a uri, no flip image URL
     * and no gallery.
     */
    public boolean hasNoImage() {
        return (leadingImage == null || (TextUtils.isEmpty(leadingImage.aliasSource) && TextUtils.isEmpty(leadingImage.uri))) && TextUtils.isEmpty(flipImageURL) && (galleries == null || galleries.size() == 0);
    }

    public boolean hasLeadingImage() {
        return leadingImage != null;
    }

    public Image getLeadingImage() {
        return leadingImage;
    }

    /**
     * With no articleURL, it builds the file name from articleNodeId, or returns null when that is
     * empty too. A URL ending in ".json" is returned as is. Otherwise an empty articleNodeId is
     * first set to articleURL, a lasting side effect: articleURL "123" sets the id to "123" and
     * returns "article_123.json".
     */
    public String getArticleJsonURL() {
        String result;
        if (TextUtils.isEmpty(articleURL)) {
            result = TextUtils.isEmpty(articleNodeId) ? null : "article_" + articleNodeId + ".json";
        } else {
            if (articleURL.endsWith(".json"))
                result = articleURL;
            else {
                if (TextUtils.isEmpty(articleNodeId))
                    articleNodeId = articleURL;

                result = "article_" + articleNodeId + ".json";
            }
        }
        return result;
    }

    /**
     * Stored in completeURLToJSON after the first non-empty result. Without a node id it is the
     * raw articleURL; otherwise it is the base URI from CommonUriUtils, then "/articles/", then
     * the JSON file name.
     */
    public String getCompleteURLToJSON() {
        if (TextUtils.isEmpty(completeURLToJSON)) {
            if (TextUtils.isEmpty(articleNodeId)) {
                completeURLToJSON = articleURL;
            }
            else {
                String fileName = getArticleJsonURL();
                completeURLToJSON = TextUtils.isEmpty(fileName) ? null : CommonUriUtils.getS3ServerURI() + "/articles/" + fileName;
            }
        }
        return completeURLToJSON;
    }

    /**
     * True for a non-null articleURL that ends in none of "cachefile", "json" or "html".
     */
    public boolean hasFavouritesURL() {
        return articleURL != null && !(articleURL.endsWith("cachefile") || articleURL.endsWith("json") || articleURL.endsWith("html"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ressortTitle, thumbnailURL, videos and the formatted caches are not written. After a round
     * trip they are null and the caches fill again on use. Lists and the leading image travel in a
     * Bundle, and the two flags as a two-element boolean array.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(firstHeadline);
        dest.writeString(secondHeadline);
        dest.writeString(locationName);
        dest.writeString(articleImage);
        dest.writeString(teaserText);
        dest.writeString(articleURL);
        dest.writeString(localPath);
        dest.writeString(articleNodeId);
        dest.writeString(completeURLToJSON);
        dest.writeString(imageURL);
        dest.writeString(flipImageURL);
        dest.writeString(content);
        dest.writeInt(index);
        dest.writeString(sourceCreated);
        dest.writeString(sourceUpdated);
        dest.writeString(author);

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("galleries", galleries);
        bundle.putStringArrayList("ressorts", ressorts);
        bundle.putParcelable("leadingImage", leadingImage);
        dest.writeBundle(bundle);
        boolean[] flags2 = new boolean[]{ favourite, infoArticle };
        dest.writeBooleanArray(flags2);
    }

    public static final Creator<Article> CREATOR
            = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * Reads the values back in exactly the order writeToParcel wrote them. Any change to one side
     * must be made on the other.
     */
    public Article(Parcel in) {
        title = in.readString();
        subTitle = in.readString();
        firstHeadline = in.readString();
        secondHeadline = in.readString();
        locationName = in.readString();
        articleImage = in.readString();
        teaserText = in.readString();
        articleURL = in.readString();
        localPath = in.readString();
        articleNodeId = in.readString();
        completeURLToJSON = in.readString();
        imageURL = in.readString();
        flipImageURL = in.readString();
        content = in.readString();
        index = in.readInt();
        sourceCreated = in.readString();
        sourceUpdated = in.readString();
        author = in.readString();

        // The Article class loader is passed so the Gallery and Image parcelables inside the
        // bundle can be recreated.
        Bundle bundle = in.readBundle(Article.class.getClassLoader());
        galleries = bundle.getParcelableArrayList("galleries");
        ressorts = bundle.getStringArrayList("ressorts");
        leadingImage = bundle.getParcelable("leadingImage");
        // The length must match the two-element array written, because readBooleanArray fills an
        // array of the same size.
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        favourite = flags[0];
        infoArticle = flags[1];
    }

    /**
     * Two distinct articles are equal only when this one has a non-empty articleNodeId field that
     * equals the other's getArticleNodeId(), which may be derived from its URL. An article without
     * a node id equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result;
        if (obj != this) {
            if (obj != null && obj.getClass() == this.getClass()) {
                Article article = (Article) obj;
                result = !TextUtils.isEmpty(articleNodeId) && articleNodeId.equals(article.getArticleNodeId());
            } else
                result = false;
        } else
            result = true;
        return result;
    }

    @Override
    public int hashCode() {
        return getArticleNodeId().hashCode();
    }
}
