/*
 * Builds request URLs for the iTunes podcast directory, its top-chart feed and two hosted pick
 * lists, fetches them and turns the JSON into FeedEntry arrays. Every public fetch method ends in
 * fetchPodcasts, which reads the whole response, unwraps a "feed" object when there is one, and
 * maps each element of "results" field by field. Search URLs come from buildSearchUrl, and each
 * caller then appends its own query parameters. A fixed table of sixteen category groups, some
 * with subcategories, supplies the genre ids used in searches and by randomCategoryId. The two
 * date formats are static and shared by all calls.
 */
package com.vallalin.tinyplayer.podcast;

import android.util.Log;

import com.vallalin.tinyplayer.pages.SearchResultsFragment.FeedEntry;
import com.vallalin.tinyplayer.util.TimeUtils;
import com.vallalin.tinyplayer.util.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both formats use Locale.US so parsing does not depend on the device locale. The 'Z' is quoted,
 * so it is matched as a literal character rather than read as a zone; the format is set to UTC,
 * which the 'Z' stands for.
 */
public class ITunesParser {
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	static {
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Tried only when the full timestamp fails; it keeps the device's default time zone, so a bare
	 * date is read as local midnight.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/**
	 * One subcategory entry: a directory genre id with its English name, a localized (here German)
	 * name and an optional emoji, which is empty when not given.
	 */
	public static class Category {
		public final int id;
		public final String name;
		public final String localizedName;
		public final String emoji;

		public Category(int id, String name, String localizedName) {
			this(id, name, localizedName, "");
		}
		
		public Category(int id, String name, String localizedName, String emoji) {
			this.id = id;
			this.name = name;
			this.localizedName = localizedName;
			this.emoji = emoji;
		}
	}
	
	/**
	 * A top-level genre; subcategories is null for groups that have none, and randomCategoryId
	 * checks for that before indexing.
	 */
	public static class CategoryGroup {
		public final int id;
		public final String name;
		public final String localizedName;
		public final String emoji;
		public final Category[] subcategories;
		
		public CategoryGroup(int id, String name, String localizedName, String emoji, Category[] subcategories) {
			this.id = id;
			this.name = name;
			this.localizedName = localizedName;
			this.emoji = emoji;
			this.subcategories = subcategories;
		}
		
		public CategoryGroup(int id, String name, String localizedName, Category[] subcategories) {
			this(id, name, localizedName, "", subcategories);
		}
	}
	
	/**
	 * Picks a group uniformly, then either one of its subcategories or the group itself, with
	 * equal odds. For Arts, which has six subcategories, nextInt(7) gives 0 to 6: 0 returns 1306,
	 * and 6 returns the group id 1301. A group without subcategories, such as Comedy, always
	 * returns its own id. Each group is chosen 1 in 16 times, so a subcategory of a small group is
	 * more likely than one of a large group.
	 */
	public static int randomCategoryId() {
		Random rand = new Random();
		int maincat = rand.nextInt(categories.length);
		if (categories[maincat].subcategories != null) {
			int subcat = rand.nextInt(categories[maincat].subcategories.length + 1);
			if (subcat >= categories[maincat].subcategories.length) {
				return categories[maincat].id;
			} else {
				return categories[maincat].subcategories[subcat].id;
			}
		} else {
			return categories[maincat].id;
		}
	}
	
	/**
	 * Sized to exactly the sixteen groups filled below; randomCategoryId may pick any slot, so
	 * every group slot and every subcategory slot must be filled, or that pick throws a
	 * NullPointerException.
	 */
	public static final CategoryGroup[] categories = new CategoryGroup[16];
	
	static {
		// Each subcategory array is created with its final length and then filled index by index,
		// so adding an entry means raising that length too.
		categories[0]  = new CategoryGroup(1301, "Arts",                      "Kunst",                    new Category[6]);
		categories[0].subcategories[0] = new Category(1306, "Food",                              "Ernährung");
		categories[0].subcategories[1] = new Category(1401, "Literature",                        "Literatur");
		categories[0].subcategories[2] = new Category(1402, "Design",                            "Design");
		categories[0].subcategories[3] = new Category(1405, "Performing Arts",                   "Darstellende Kunst");
		categories[0].subcategories[4] = new Category(1406, "Visual Arts",                       "Bildende Kunst");
		categories[0].subcategories[5] = new Category(1459, "Fashion & Beauty",                   "Mode und Schönheit");
		categories[1] = new CategoryGroup(1303, "Comedy",                     "Komödie",                  null);
		categories[2] = new CategoryGroup(1304, "Education",                  "Bildung",                  new Category[5]);
		categories[2].subcategories[0] = new Category(1415, "K\u201312",                         "Schule",  "\uD83D\uDC66");
		categories[2].subcategories[1] = new Category(1416, "Higher Education",                  "Höhere Bildung", "\uD83C\uDF93");
		categories[2].subcategories[2] = new Category(1468, "Educational Technology",            "Bildungstechnologie");
		categories[2].subcategories[3] = new Category(1469, "Language Courses",                  "Sprachkurse");
		categories[2].subcategories[4] = new Category(1470, "Training",                         "Training");
		categories[3] = new CategoryGroup(1305, "Kids & Family",              "Familie und Kinder",       null);
		categories[4] = new CategoryGroup(1307, "Health",                     "Gesundheit",               new Category[4]);
		categories[4].subcategories[0] = new Category(1417, "Fitness & Nutrition",               "Fitness und Ernahrung");
		categories[4].subcategories[1] = new Category(1420, "Self-Help",                         "Selbsthilfe", "\uD83D\uDCAA");
		categories[4].subcategories[2] = new Category(1421, "Sexuality",                         "Sexualität", "\uD83C\uDF46");
		categories[4].subcategories[3] = new Category(1481, "Alternative Health",                "Alternative Therapien");
		categories[5] = new CategoryGroup(1309, "TV & Film",                  "TV und Film",              null);
		categories[6] = new CategoryGroup(1310, "Music",                      "Musik",                    null);
		categories[7] = new CategoryGroup(1311, "News & Politics",            "Nachrichten und Politik",  null);
		categories[8] = new CategoryGroup(1314, "Religion & Spirituality",    "Religion und Spiritualität", new Category[7]);
		categories[8].subcategories[0] = new Category(1438, "Buddhism",                          "Buddhismus");
		categories[8].subcategories[1] = new Category(1439, "Christianity",                      "Christentum");
		categories[8].subcategories[2] = new Category(1440, "Islam",                             "Islam");
		categories[8].subcategories[3] = new Category(1441, "Judaism",                           "Judentum");
		categories[8].subcategories[4] = new Category(1444, "Spirituality",                      "Spiritualität");
		categories[8].subcategories[5] = new Category(1463, "Hinduism",                          "Hinduismus");
		categories[8].subcategories[6] = new Category(1464, "Other",                             "Andere");
		categories[9] = new CategoryGroup(1315, "Science & Medicine",         "Wissenschaft und Medizin", new Category[3]);
		categories[9].subcategories[0] = new Category(1477, "Natural Sciences",                  "Naturwissenschaft");
		categories[9].subcategories[1] = new Category(1478, "Medicine",                          "Medizin");
		categories[9].subcategories[2] = new Category(1479, "Social Sciences",                   "Sozialwissenschaften");
		categories[10] = new CategoryGroup(1316, "Sports & Recreation",        "Sport und Freizeit",      new Category[4]);
		categories[10].subcategories[0] = new Category(1456, "Outdoor",                          "Freiluft");
		categories[10].subcategories[1] = new Category(1465, "Professional",                     "Profi-Sport");
		categories[10].subcategories[2] = new Category(1466, "College & High School",            "Hochschule und Gymnasium");
		categories[10].subcategories[3] = new Category(1467, "Amateur",                          "Amateursport");
		categories[11] = new CategoryGroup(1318, "Technology",                 "Technologie",             new Category[4]);
		categories[11].subcategories[0] = new Category(1446, "Gadgets",                          "Geräte");
		categories[11].subcategories[1] = new Category(1448, "Tech News",                        "Neues aus der Technik");
		categories[11].subcategories[2] = new Category(1450, "Podcasting",                       "Podcasting");
		categories[11].subcategories[3] = new Category(1480, "Software How-To",                 "Software-Tipps");
		categories[12] = new CategoryGroup(1321, "Business",                  "Wirtschaft",                new Category[5]);
		categories[12].subcategories[0] = new Category(1410, "Careers",                          "Karriere");
		categories[12].subcategories[1] = new Category(1412, "Investing",                        "Geldanlage");
		categories[12].subcategories[2] = new Category(1413, "Management & Marketing",           "Management und Marketing");
		categories[12].subcategories[3] = new Category(1471, "Business News",                    "Wirtschaftsnachrichten");
		categories[12].subcategories[4] = new Category(1472, "Shopping",                         "Shopping");
		categories[13] = new CategoryGroup(1323, "Games & Hobbies",           "Spiele und Hobbys",       new Category[5]);
		categories[13].subcategories[0] = new Category(1404, "Video Games",                      "Computer- und Videospiele");
		categories[13].subcategories[1] = new Category(1454, "Automotive",                       "Auto");
		categories[13].subcategories[2] = new Category(1455, "Aviation",                         "Luftfahrt");
		categories[13].subcategories[3] = new Category(1460, "Hobbies",                          "Hobbys");
		categories[13].subcategories[4] = new Category(1461, "Other Games",                      "Sonstige Spiele");
		categories[14] = new CategoryGroup(1324, "Society & Culture",          "Gesellschaft und Kultur", "", new Category[4]);
		categories[14].subcategories[0] = new Category(1302, "Personal Journals",                "Tagebücher");
		categories[14].subcategories[1] = new Category(1320, "Places & Travel",                  "Reisen und Orte");
		categories[14].subcategories[2] = new Category(1443, "Philosophy",                       "Philosophie");
		categories[14].subcategories[3] = new Category(1462, "History",                          "Geschichte");
		categories[15] = new CategoryGroup(1325, "Government & Organizations", "Regierung und NGOs",      new Category[4]);
		categories[15].subcategories[0] = new Category(1473, "National",                         "National");
		categories[15].subcategories[1] = new Category(1474, "Regional",                         "Regional");
		categories[15].subcategories[2] = new Category(1475, "Local",                            "Lokal");
		categories[15].subcategories[3] = new Category(1476, "Non-Profit",                       "Gemeinnützig");
	}
	
	/**
	 * Asks the lookup endpoint for one podcast by its directory id; limit=1 keeps the answer to at
	 * most one result, and that first result is returned.
	 */
	public static FeedEntry lookupPodcast(int id) throws IOException, JSONException {
		// An id that the directory no longer knows gives no results, and then null.
		FeedEntry[] found = fetchPodcasts("https://itunes.apple.com/lookup?media=podcast&limit=1&id="+id);
		return found != null && found.length > 0 ? found[0] : null;
	}
	
	/**
	 * Returns a search URL without a term that always ends in the country value, so callers can
	 * append more parameters with '&'. For "en" the path stays /search; any other code, such as
	 * "de", gives /de/search. langCode must not be null, since equals is called on it.
	 */
	public static String buildSearchUrl(String langCode, String country) {
		String searchUrl;
		if (langCode.equals("en")) {
			searchUrl = "https://itunes.apple.com/search?media=podcast&limit=200&country=" + country;
		} else {
			// inserts the language code as a path segment right after the host
			String str = "https://itunes.apple.com/search?media=podcast&limit=200&country=";
			// Index 24 is the slash after the host, so the first part ends with that slash and the
			// second part starts with it, leaving one slash on each side of the code.
			searchUrl = "https://itunes.apple.com/search?media=podcast&limit=200&country=".substring(0, 25) + langCode + str.substring(24, str.length()) + country;
		}
		return searchUrl;
	}
	
	/**
	 * Only "de" selects the German list; any other code, null included, gets the English one,
	 * because equals is called on the constant.
	 */
	public static FeedEntry[] getTopPicks(String langCode) throws IOException, JSONException {
		return fetchPodcasts(("de".equals(langCode))
				?"https://maker.example/apps/tinyplayer/toppicks_de.json"
				:"https://maker.example/apps/tinyplayer/toppicks_en.json");
	}
	
	/**
	 * Searches with the fixed term "podcast" and narrows the results by genre id, for example 1303
	 * for Comedy from the category table.
	 */
	public static FeedEntry[] searchByGenre(String country, String language, int categoryId) throws IOException, JSONException {
		// language is passed as langCode and country as the country value.
		return fetchPodcasts(buildSearchUrl(language, country)+"&term=podcast&genreId="+categoryId);
	}
	
	public static FeedEntry[] searchByTerm(String country, String language, String term) throws IOException, JSONException {
		// The term is URL-encoded as a query value, so '&', '#', '%' and letters outside ASCII
		// arrive as typed.
		return fetchPodcasts(buildSearchUrl(language, country)+"&term="+URLEncoder.encode(term, "UTF-8"));
	}
	
	/**
	 * Optional parts are left out when empty: a null or empty term falls back to "podcast", an
	 * empty attribute or a genreId of zero or less adds nothing, and explicit is always sent. With
	 * term null, attribute null, genreId 1318 and explicit false, the URL ends in
	 * &term=podcast&genreId=1318&explicit=No.
	 */
	public static FeedEntry[] advancedSearch(String country, String language, String term, String attribute, int genreId, boolean explicit) throws IOException, JSONException {
		String searchUrl = buildSearchUrl(language, country);
		term = (term == null || term.isEmpty())?"podcast":term;
		searchUrl += "&term="+URLEncoder.encode(term, "UTF-8");
		// Unlike the term, the attribute is appended without encoding; fetchPodcasts later turns
		// any spaces in it into '+'.
		searchUrl += (attribute == null || attribute.isEmpty())?"":("&attribute="+attribute);
		searchUrl += (genreId <= 0)?"":("&genreId="+genreId);
		searchUrl += ("&explicit="+(explicit?"Yes":"No"));
		return fetchPodcasts(searchUrl);
	}
	
	/**
	 * Downloads the whole body, parses it as JSON and maps each result to a FeedEntry; a
	 * JSONException from the body or from a missing "results" array reaches the caller.
	 */
	private static FeedEntry[] fetchPodcasts(String searchUrl) throws IOException, JSONException {
		// Turns spaces left in unencoded parts, such as the country or the attribute, into '+',
		// the query form of a space.
		searchUrl = searchUrl.replace(" ", "+");
		InputStream input = UrlUtils.openUrlStream(searchUrl);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// The stream is closed in finally, so a failed read does not leave the connection open.
		try {
			for (int n; (n = input.read(buf)) != -1;)
				baos.write(buf, 0, n);
		} finally {
			input.close();
		}
		// The bytes are collected first and decoded as UTF-8 in one go, so a multi-byte character
		// split across two 1024-byte reads is still decoded correctly.
		JSONObject feedJSON = new JSONObject(baos.toString("UTF-8"));
		// A response that wraps its data in a "feed" object is unwrapped, so wrapped and bare
		// responses reach the same "results" lookup.
		if (feedJSON.has("feed"))
			feedJSON = feedJSON.getJSONObject("feed");
		JSONArray results = feedJSON.getJSONArray("results");
		if (results != null) {
			FeedEntry[] feeds = new FeedEntry[results.length()];
			for (int i = 0; i < feeds.length; i++) {
				JSONObject feed = results.optJSONObject(i);
				feeds[i] = new FeedEntry();
				feeds[i].id            = feed.optInt("id", -1);
				// The title starts from "name" and is replaced by "trackName" when that key
				// exists; with neither key the placeholder stays.
				feeds[i].title         = feed.optString("name", "fail title");
				feeds[i].title         = feed.optString("trackName", feeds[i].title);
				feeds[i].author        = feed.optString("artistName", "fail author");
				feeds[i].feedUrl       = feed.optString("feedUrl", "");
				// trackCount is read as a string and then parsed, so a missing count becomes -1.
				feeds[i].episodeCount  = Integer.parseInt(feed.optString("trackCount", "-1"));
				// artworkUrl600 wins when present; otherwise the artworkUrl100 value is used, or
				// an empty string when neither key exists.
				feeds[i].imageUrl      = feed.optString("artworkUrl100");
				feeds[i].imageUrl      = feed.optString("artworkUrl600", feeds[i].imageUrl);
				// website receives the result's country value and summary its primary genre name,
				// both empty when missing; subtitle stays null when there is no description.
				feeds[i].website       = feed.optString("country", "");
				feeds[i].summary       = feed.optString("primaryGenreName", "");
				feeds[i].subtitle      = feed.optString("description", null);
				// Genre entries may be JSON objects held as strings, whose "name" is taken, or
				// plain names; a plain name fails to parse as an object and is handled in the
				// catch. Either way the generic "Podcasts" or "Podcast" label is skipped, so
				// ["Podcasts","Comedy"] yields just Comedy.
				JSONArray genres = feed.optJSONArray("genres");
				List<String> resultGenres = new ArrayList<String>();
				if (genres != null) {
					for (int g = 0; g < genres.length(); g++) {
						try {
							JSONObject genre = new JSONObject(genres.getString(g));
							String genreName = genre.optString("name");
							if ("Podcasts".equals(genreName) || "Podcast".equals(genreName))
								continue;
							resultGenres.add(genre.optString("name"));
						} catch (Exception e) {
							String genreName = genres.getString(g);
							if ("Podcasts".equals(genreName) || "Podcast".equals(genreName))
								continue; 
							resultGenres.add(genres.getString(g));
						}
					}
				}
				// An entry with no genres gets an empty array, never null.
				feeds[i].genres = resultGenres.toArray(new String[0]);
				// releaseDate is tried first as a full UTC timestamp, then as a bare date; if both
				// fail, including when the key is missing and the string is empty, lastUpdated is
				// null and the trace is printed.
				try {
					feeds[i].lastUpdated = TimeUtils.formatDateTime(dateTimeFormat.parse(feed.optString("releaseDate")).getTime());
				} catch (Exception e1) {
					try {
						feeds[i].lastUpdated = TimeUtils.formatDateTime(dateFormat.parse(feed.optString("releaseDate")).getTime());
					} catch (Exception e2) {
						e2.printStackTrace();
						feeds[i].lastUpdated = null;
					}
				}
			}
			baos.close();
			input.close();
			return feeds;
		}
		baos.close();
		input.close();
		return null;
	}
	
	public static FeedEntry[] fetchTopPodcasts(String country, String startIndex) throws IOException, JSONException {
		// replaces the "us" country segment of the feed URL
		String topPodcastUrl = "https://rss.itunes.apple.com/api/v1/us/podcasts/top-podcasts/all/100/explicit.json";
		// substring(0, 36) ends with the slash before "us" and substring(38) starts with the slash
		// after it, so country "de" yields /api/v1/de/podcasts/top-podcasts/all/100/explicit.json.
		String countryUrl = topPodcastUrl.substring(0, 36) + country;
		topPodcastUrl = topPodcastUrl.substring(38, topPodcastUrl.length());
		countryUrl += topPodcastUrl;
		Log.d("ITunesParser", countryUrl);
		return fetchPodcasts(countryUrl);
	}
}
