/*
 * Turns an RSS podcast feed from an InputStream into a Podcast holding channel fields, a list of
 * Episode objects and optional chapter data. The public parse methods build a pull parser and walk
 * down rss, then channel, then item, then psc:chapters, each reader consuming exactly its own
 * element so the caller's loop resumes after it. All readers share one XmlPullParser whose
 * position is the only state passed between them. ParseMode and a minimum publish date decide how
 * far into the channel parsing goes. Podcast and Episode collect their several description texts
 * in a length-ordered StringList.
 */
package com.vallalin.tinyplayer.podcast;

import android.util.Log;
import android.util.Xml;

import com.vallalin.tinyplayer.util.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PodcastParser {
    /**
     * Null namespace, because namespace processing is turned off below and prefixed names such as
     * "itunes:author" are matched as literal tag names.
     */
    private static final String namespace = null;

    /**
     * Passes 0 as the minimum date, which parseItem treats as "no cutoff".
     */
    public static Podcast parse(InputStream in, ParseMode parseMode, String feedUrl) throws IOException, XmlPullParserException {
        return parse(in,parseMode,feedUrl, 0);
    }

    public static Podcast parse(InputStream in, ParseMode parseMode, String feedUrl, long minimum_pub_date) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, getName returns the prefix as part of the name, which is what every
        // switch in this class relies on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect it from the stream or the XML declaration.
        parser.setInput(in, null);
        // Moves to the root element so parseRss can require it to be rss; any other root makes
        // require throw.
        parser.nextTag();

        return parseRss(parser, parseMode, feedUrl, minimum_pub_date);
    }

    // Parses the contents of a rss tag. If it encounters a "channel" tag, hands it off
    // to parseChannel for processing. Otherwise, skips the tag.
    private static Podcast parseRss(XmlPullParser parser, ParseMode parseMode, String feedUrl, long minimum_pub_date) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "rss");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the channel tag
            if (name.equals("channel")) {
                // Only the first channel is parsed and returned; any later siblings are never
                // read.
                return parseChannel(parser, parseMode, feedUrl, minimum_pub_date);
            } else {
                skipElement(parser);
            }
        }
        // Reached only when rss closes without a channel child.
        return null;
    }

    // Parses the contents of a podcast chapters tag. If it encounters a chapter tag, hands it off
    // to readChapter for processing. Otherwise, skips the tag.
    private static Chapters parseChapters(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "psc:chapters");
        // Four parallel lists: index i of each belongs to the i-th psc:chapter, and attributes a
        // chapter lacks are stored as null so the indexes stay aligned.
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> startTimes = new ArrayList<>();
        ArrayList<String> images = new ArrayList<>();
        ArrayList<String> hrefs = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            //Starts by looking for the chapter tag
            if (name.equals("psc:chapter")) {
                String[] chapter = readChapter(parser);
                titles.add(chapter[0]);
                startTimes.add(chapter[1]);
                images.add(chapter[2]);
                hrefs.add(chapter[3]);
            } else {
                skipElement(parser);
            }
        }
        return new Chapters(titles.toArray(new String[titles.size()]),
                startTimes.toArray(new String[startTimes.size()]),
                images.toArray(new String[images.size()]),
                hrefs.toArray(new String[hrefs.size()]));
    }

    // Parses the contents of an item. Known tags are read into the episode, all other tags
    // are skipped.
    private static Episode parseItem(XmlPullParser parser, String title, String image, String feedUrl) throws IOException, XmlPullParserException {
        return parseItem(parser,title,image, feedUrl, 0);
    }
    /**
     * Returns null, without reading the rest of the item, as soon as a pubDate at or before a
     * nonzero minimum_last_pub_date is seen; the caller must then stop reading. showTitle and
     * showImage are whatever the channel had when the item began, so channel tags placed after the
     * items are not reflected.
     */
    private static Episode parseItem(XmlPullParser parser, String title, String image, String feedUrl, long minimum_last_pub_date) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "item");
        Episode episode = new Episode();
        episode.showTitle = title;
        episode.showImage = image;
        episode.showUrl = feedUrl;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "title":
                    // Multi-line titles are flattened, e.g. "Part 1\nIntro " becomes "Part 1
                    // Intro".
                    episode.title = readTagText(parser,name).replaceAll("\n", " ").trim();
                    break;
                case "link":
                    episode.link = readTagText(parser,name);
                    break;
                case "itunes:author":
                    episode.author = readTagText(parser,name);
                    break;
                case "pubDate":
                    episode.pubDate = readPubDate(parser);
                    episode.pubDateText = TimeUtils.formatDateTime(episode.pubDate);
                    // Example: minimum 1000, pubDate 1000 gives null, so equal dates count as
                    // already seen. Items without a pubDate tag are never filtered.
                    if (minimum_last_pub_date != 0 && minimum_last_pub_date >= episode.pubDate) return null;
                    break;
                case "itunes:duration":
                    episode.duration = readTagText(parser,name);
                    // Values without a colon are taken as whole seconds, e.g. "3600" is passed on
                    // as 3600000 ms for formatting; values like "1:00:00" are kept as written.
                    if(!episode.duration.contains(":")) {
                        try {
                            episode.duration =  TimeUtils.formatDuration(Integer.parseInt(episode.duration) * 1000);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            // A non-numeric duration such as "1h" ends up as an empty string
                            // rather than failing the item.
                            episode.duration = "";
                        }
                    }
                    break;
                case "enclosure":
                    readEnclosure(parser,episode);
                    break;
                case "content:encoded":
                case "description":
                case "itunes:summary":
                case "itunes:subtitle":
                    // Every description-like tag is added to the episode's StringList; toHtml
                    // later picks the longest of them.
                    episode.add(readTagText(parser,name));
                    break;
                case "itunes:image":
                    episode.image = readImageHref(parser);
                    break;
                case "psc:chapters":
                    episode.chapters = parseChapters(parser);
                    break;
                default:
                    skipElement(parser);
                    break;
            }
        }
        return episode;
    }

    /**
     * Leaves the parser on the matching end tag, so the caller's next() continues with the
     * following sibling.
     */
    private static String readTagText(XmlPullParser parser, String tag)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, tag);
        return text;
    }

    private static void readAtomLink(Podcast podcast, XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "atom:link");
        String rel = parser.getAttributeValue(namespace, "rel");
        // "self" and "alternate" RSS links are collected as feed links, "next" points to the next page
        if ("self".equals(rel) || "alternate".equals(rel)){
            if ("application/rss+xml".equals(parser.getAttributeValue(namespace, "type"))) {
                String title = parser.getAttributeValue(namespace, "title");
                // Strips the channel title from a link title, e.g. channel "My Show" and link "My
                // Show (MP3)" give "(MP3)" and then "MP3".
                if (title != null && podcast.title != null && title.startsWith(podcast.title)){
                    title = title.replace(podcast.title,"").trim();
                    if (title.startsWith("(") && title.endsWith(")")) title = title.substring(1,title.length()-1);
                }
                String href = parser.getAttributeValue(namespace, "href");
                // A link is kept only when both title and href are present.
                if (title != null && href != null){
                    FeedLink fl = new FeedLink(title, href);
                    if (podcast.links == null) podcast.links = new ArrayList<>();
                    podcast.links.add(fl);
                }
            }
        }else if("next".equals(rel)){
            // A later "next" link overwrites an earlier one.
            podcast.nextPageUrl = parser.getAttributeValue(namespace, "href");
        }
        // Assumes atom:link has no child elements or non-whitespace text; nextTag throws
        // otherwise.
        parser.nextTag(); //consume </atom:link>
        parser.require(XmlPullParser.END_TAG, namespace, "atom:link");
    }

    private static void readEnclosure(XmlPullParser parser, Episode episode) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "enclosure");
        episode.enclosureUrl = parser.getAttributeValue(namespace, "url");
        try {
            // A missing length attribute gives parseLong(null), which throws NumberFormatException
            // and, like any unparsable value, leaves -1.
            episode.enclosureLength = Long.parseLong(parser.getAttributeValue(namespace, "length"));
        } catch (Exception e) {
            episode.enclosureLength = -1;
        }
        parser.nextTag(); //consume </enclosure>
        parser.require(XmlPullParser.END_TAG, namespace, "enclosure");
    }

    // Parses the contents of a channel tag
    private static Podcast parseChannel(XmlPullParser parser, ParseMode parseMode, String feedUrl, long minimum_last_pub_date) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "channel");
        Podcast podcast = new Podcast();
        List<Episode> episodes = new ArrayList<>();
        // Kept only as a fallback for latestPubDate when no item supplied a newer date.
        long lastBuildDate = 0;
        // Label lets the item cases leave the whole channel loop rather than only the inner
        // switch.
        ParseLoop:
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "item":
                    Episode episode;
                    switch (parseMode){
                        case Complete:
                            // Called without a cutoff, so this never returns null; latestPubDate
                            // ends as the maximum pubDate seen.
                            episode = parseItem(parser, podcast.title, podcast.imageUrl, feedUrl);
                            if(episode != null && episode.pubDate > podcast.latestPubDate) podcast.latestPubDate = episode.pubDate;
                            break;
                        case notOlderThenDate:
                            // Stops at the first item not newer than the minimum, so items after
                            // it are never read even if they are newer.
                            episode = parseItem(parser, podcast.title, podcast.imageUrl, feedUrl, minimum_last_pub_date);
                            if (episode != null) {
                                if (episode.pubDate > podcast.latestPubDate) podcast.latestPubDate = episode.pubDate;
                                Log.d("PodcastParser","New podcast discovered");
                            }else{
                                Log.d("PodcastParser","No new stuff anymore");
                                // When the very first item is already old, latestPubDate keeps the
                                // caller's minimum instead of falling back to lastBuildDate.
                                if(podcast.latestPubDate == 0) podcast.latestPubDate = minimum_last_pub_date;
                                break ParseLoop;
                            }
                            break;
                        case onlyDescription:
                        case onlyHeader:
                            Log.d("PodcastParser","Done Parsing only header attributes");
                            // The header is whatever channel tags came before the first item; tags
                            // placed after it are not read, and items stays an empty list.
                            break ParseLoop;
                        default:
                            // Skips the item and continues the loop so nothing is added to
                            // episodes.
                            skipElement(parser);
                            continue;
                        }
                    // Reached only from Complete and from notOlderThenDate with a non-null
                    // episode.
                    episodes.add(episode);
                    break;
                case "lastBuildDate":
                    lastBuildDate = readLastBuildDate(parser);
                    break;
                case "title":
                    podcast.title = readTagText(parser,name);
                    break;
                case "link":
                    podcast.link = readTagText(parser,name);
                    break;
                case "atom:link":
                    readAtomLink(podcast, parser);
                    break;
                case "itunes:author":
                    podcast.author = readTagText(parser,name);
                    break;
                case "content:encoded":
                case "description":
                case "itunes:summary":
                case "itunes:subtitle":
                    podcast.add(readTagText(parser,name));
                    break;
                case "itunes:image":
                    podcast.imageUrl = readImageHref(parser);
                    break;
                default:
                    skipElement(parser);
                    break;
                }
        }
        // After a break the parser is left inside the channel; the stream is not read further.
        podcast.items = episodes;
        // Uses lastBuildDate only when no item date raised latestPubDate above 0.
        if (podcast.latestPubDate == 0) podcast.latestPubDate = lastBuildDate;
        return podcast;
    }

    // Parses the contents of an image tag.
    private static String readImageHref(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "itunes:image");
            String href = parser.getAttributeValue(namespace, "href");
            // Like readAtomLink, this expects an element without content before its end tag.
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, namespace, "itunes:image");
            return href;
    }

    // Parses the contents of a psc:chapter tag. Extracts the title, start time, image, and href
    // attribute values.
    private static String[] readChapter(XmlPullParser parser) throws IOException, XmlPullParserException {
        String[] chapter = new String[4];
        parser.require(XmlPullParser.START_TAG, namespace, "psc:chapter");
        chapter[0] = parser.getAttributeValue(namespace, "title");
        chapter[1] = parser.getAttributeValue(namespace, "start");
        chapter[2] = parser.getAttributeValue(namespace, "image");
        chapter[3] = parser.getAttributeValue(namespace, "href");
        // Requires psc:chapter to be empty; nested content makes nextTag or require throw.
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, namespace, "psc:chapter");
        return chapter;
    }

    // Parses the text of a pubDate tag into a timestamp
    private static long readPubDate(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "pubDate");
        String pubDate = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "pubDate");
        return TimeUtils.parseHttpDate(pubDate);
    }

    /**
     * Same steps as readPubDate but for the channel-level lastBuildDate tag.
     */
    private static long readLastBuildDate(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "lastBuildDate");
        String pubDate = readText(parser);
        parser.require(XmlPullParser.END_TAG, namespace, "lastBuildDate");
        return TimeUtils.parseHttpDate(pubDate);
    }

    // Reads the text between tags.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element the next event is already the end tag, so "" is returned with the
        // parser on that end tag, as readTagText expects.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Advances from the text to the closing tag, skipping trailing whitespace.
            parser.nextTag();
        }
        return result;
    }

    /**
     * Consumes a whole element including nested children and leaves the parser on its matching end
     * tag. Example: for <a><b/></a> depth goes 1, 2, 1, 0 and stops at </a>.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // Calling this anywhere but on a start tag is a programming error, so it throws
            // instead of skipping something unpredictable.
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /* Data structure to hold Podcast episode chapter information */
    public static class Chapters implements Serializable {
        public String[] titles;
        public String[] startTimes;
        /**
         * Filled in the constructor from startTimes, one entry per chapter, using
         * TimeUtils.parseDurationMillis.
         */
        public int[] startSeconds;
        public String[] images;
        public String[] hrefs;

        /**
         * All four arrays are expected to have the same length; startSeconds is sized from
         * startTimes and each value is parsed from the start time at the same index.
         */
        public Chapters(String[] titles, String[] startTimes, String[] images, String[] hrefs) {
            this.titles = titles;
            this.startTimes = startTimes;
            this.images = images;
            this.hrefs = hrefs;
            this.startSeconds = new int[startTimes.length];
            for (int i = 0; i < startSeconds.length; i++) {
                startSeconds[i] = TimeUtils.parseDurationMillis(startTimes[i]);
            }
        }
    }

    /* List of text values, kept ordered from shorter to longer */
    public static class StringList implements Serializable {
        private List<String> values;

        public StringList() {
            this.values = new ArrayList<>();
        }

        /**
         * Returns the shortest value; like last, it throws IndexOutOfBoundsException on an empty
         * list, so check isNotEmpty first.
         */
        public String first() {
            return this.values.get(0);
        }

        /**
         * Inserts before the first element at least as long as the new value, keeping ascending
         * length order. Example: ["ab", "abcd"] plus "abc" stops at "abcd" and gives ["ab", "abc",
         * "abcd"]. If that element equals the new value, nothing is added. If no element is long
         * enough, the value goes at the end.
         */
        public void add(String value) {
            if (this.values.isEmpty() == false) {
                boolean found = false;
                for (int i = 0; i < this.values.size(); i++) {
                    if (this.values.get(i).length() < value.length()) {
                        continue;
                    }

                    if (this.values.get(i).equals(value) == false) {
                        this.values.add(i, value);
                    }
                    found = true;
                    break;
                }
                if (found) return;
            }
            this.values.add(value);
        }
        /**
         * Returns the longest value.
         */
        public String last() {
            return this.values.get(this.values.size()-1);
        }
        public boolean isNotEmpty() {
            return !this.values.isEmpty();
        }
    }

    /* Data structure to hold links therein a feed */
    public static class FeedLink implements Serializable {
        public String title;
        public String href;

        public FeedLink(String title, String href) {
            this.title = title;
            this.href = href;
        }
    }
    /* Data structure to hold Podcast information also known as header */
    public static class Podcast extends StringList implements Serializable {
        /**
         * Empty-string defaults mean parseItem passes "" rather than null as showTitle and
         * showImage when no channel title or image has been read yet.
         */
        public String title = "";
        public String link = "";
        /**
         * Epoch-based timestamp from TimeUtils.parseHttpDate; 0 means no date was found.
         */
        public long latestPubDate = 0;
        /**
         * Set by parseChannel even when no item was read, so it is an empty list rather than null
         * after parsing.
         */
        public List<Episode> items;
        /**
         * Stays null until readAtomLink accepts a first link.
         */
        public List<FeedLink> links;
        public String author = "";
        public String imageUrl = "";
        /**
         * Null unless an atom:link with rel="next" was present.
         */
        public String nextPageUrl;

        /**
         * Private, so Podcast instances come only from parseChannel.
         */
        private Podcast() {}
    }

    /* Data structure to hold Podcast episode information */
    public static class Episode extends StringList implements Serializable {
        public long pubDate;
        public String pubDateText;
        public String title;
        public String showTitle;
        public String showImage;
        public String showUrl;
        public String author;
        public String duration;
        public String image;
        public String link;
        public String enclosureUrl;
        /**
         * -1 marks an unknown size: no enclosure, or a missing or unparsable length attribute.
         */
        public long enclosureLength = -1;
        public Chapters chapters;

        public Episode() {
            super();
        }
        /**
         * For episodes built from other data: datetime is stored only as display text, so pubDate
         * stays 0, and showUrl is left null.
         */
        public Episode(String name, String author, String datetime, String duration, String image, String url, String downloadUrl) {
            super();
            this.title = name;
            this.author = author;
            this.duration = duration;
            this.image = image;
            this.link = url;
            this.enclosureUrl = downloadUrl;
            this.chapters = null;
            this.pubDateText = datetime;
            this.showTitle = null;
            this.showImage = null;
        }

        /**
         * The show notes (the longest text) as HTML, or "" when the episode has none.
         */
        public String toHtml() {
            return isNotEmpty() ? last() : "";
        }
    }

    /**
     * Complete reads all items, notOlderThenDate stops at the first item not newer than the given
     * date, and onlyHeader and onlyDescription both stop at the first item.
     */
    public enum ParseMode{
        Complete,
        onlyHeader,
        onlyDescription,
        notOlderThenDate
    }
}
