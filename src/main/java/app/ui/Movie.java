/*
 * Builds movie entries from portal JSON and keeps two shared static indexes of them, by name and
 * by id string. parse fills a Movie from one JSON object, resolves a relative poster path against
 * the given host, links the movie into the Category2 registered under its genre id and registers
 * it in both maps. Categories therefore have to be loaded before movies for that link to form.
 * clearAll empties both indexes, and needsLinkCreation reports whether the command lacks a known
 * stream scheme or the protocol is custom.
 */
package app.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Movie extends Channel {

    public String added;
    public String director;
    public String actors;
    public String time;
    public String year;
    public String age;
    public String mpaaRating;
    public String imdbRating;
    public int hasFiles;
    public String protocol;
    public List<String> series;
    public String note;
    public String kinopoiskId;
    /** Id at the movie database, "" when the portal gives none. */
    public String tmdbId = "";
    /** Set for items restored from the database. */
    public boolean directLink;

    /**
     * Keyed by name; with allowExisting a later movie of the same name replaces the earlier one.
     */
    public static Map<String, Movie> moviesByName = new HashMap<String, Movie>();

    /**
     * Keyed by number, which parse sets to the id string.
     */
    public static Map<String, Movie> moviesById = new HashMap<String, Movie>();

    /**
     * Optional text fields start as "" so parse can leave them unset without callers seeing null.
     */
    public Movie() {
        this.added = "";
        this.director = "";
        this.actors = "";
        this.time = "";
        this.year = "";
        this.age = "";
        this.mpaaRating = "";
        this.imdbRating = "";
        this.series = new ArrayList<String>();
        this.note = "";
        this.kinopoiskId = "";
    }

    public static Movie parse(JSONObject jsonMovie, final String ipAddress, boolean allowExisting) {
        Movie movie = new Movie();
        try {
            // id, cmd, name, description, screenshot_uri, censored and protocol, plus category_id
            // or genre_id, must be present, and id and censored must be integer strings; otherwise
            // parsing stops in the catch below.
            movie.id = Integer.parseInt(jsonMovie.getString("id"));
            String cmd = jsonMovie.getString("cmd");
            int firstSpace = cmd.indexOf(" ");
            movie.cmd = firstSpace > 0 ? cmd.substring(firstSpace + 1) : cmd;
            movie.genreId = jsonMovie.has("category_id") ? jsonMovie.getString("category_id") : jsonMovie.getString("genre_id");
            movie.name = jsonMovie.getString("name");
            // Checked before the remaining fields are read; without allowExisting a name already
            // in moviesByName gives null.
            if (!allowExisting && moviesByName.containsKey(movie.name))
                return null;
            movie.description = jsonMovie.getString("description");

            String logoURL = jsonMovie.getString("screenshot_uri");
            // A path such as "/img/1.jpg" with ipAddress "host" becomes StalkerProtocol.scheme +
            // "://host/img/1.jpg"; absolute http and https addresses are kept.
            if (!logoURL.startsWith("http://") && !logoURL.startsWith("https://")) //contains relative path
                logoURL = StalkerProtocol.scheme + "://" + ipAddress + logoURL;
            movie.logo = logoURL;

            movie.number = jsonMovie.getString("id");
            if (jsonMovie.has("director"))
                movie.director = jsonMovie.getString("director");

            if (jsonMovie.has("actors"))
                movie.actors = jsonMovie.getString("actors");

            if (jsonMovie.has("age"))
                movie.age = jsonMovie.getString("age");

            if (jsonMovie.has("year"))
                movie.year = jsonMovie.getString("year");

            if (jsonMovie.has("time"))
                movie.time = jsonMovie.getString("time");

            // rating_imdb wins over tmdb_rating when both exist, and the value is stored in
            // imdbRating either way.
            if (jsonMovie.has("rating_imdb"))
                movie.imdbRating = jsonMovie.getString("rating_imdb");
            else if (jsonMovie.has("tmdb_rating"))
                movie.imdbRating = jsonMovie.getString("tmdb_rating");

            if (jsonMovie.has("rating_mpaa"))
                movie.mpaaRating = jsonMovie.getString("rating_mpaa");

            if (jsonMovie.has("added")) {
                movie.added = jsonMovie.getString("added");
            }

            if (jsonMovie.has("has_files"))
                movie.hasFiles = jsonMovie.getInt("has_files");

            if (jsonMovie.has("series")) {
                try {
                    List<String> s = new ArrayList<String>();
                    JSONArray a = jsonMovie.getJSONArray("series");
                    // Reads the array from its end, so ["1","2","3"] is stored as ["3","2","1"]; a
                    // read error keeps the empty default list.
                    for (int i = a.length() - 1; i >= 0; i--) {
                        s.add(a.getString(i));
                    }
                    movie.series = s;
                } catch (JSONException ex) {
                }
            }

            if (Integer.parseInt(jsonMovie.getString("censored")) == 1) {
                movie.locked = true;
            } else {
                movie.locked = false;
            }

            movie.protocol = jsonMovie.getString("protocol").trim();

            try {
                movie.kinopoiskId = jsonMovie.has("kinopoisk_id") ? jsonMovie.getString("kinopoisk_id") : "";
            } catch (Exception e) {
                movie.kinopoiskId = "";
                e.printStackTrace();
            }
            if (jsonMovie.has("tmdb_id"))
                movie.tmdbId = jsonMovie.getString("tmdb_id");

            // Without a registered category of that id, category stays unset and no list gets the
            // movie.
            Category2 category = Category2.getById(movie.genreId);
            if (category != null) {
                movie.category = category.title;
                category.items.add(movie);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return movie;
        }
        try {
            // Registration happens only when every field above parsed.
            moviesByName.put(movie.name, movie);
        } catch (Exception e) {
            return null;
        }
        try {
            moviesById.put(movie.number, movie);
        } catch (Exception e) {
        }
        return movie;
    }

    public static void clearAll() {
        moviesByName.clear();
        moviesById.clear();
    }

    public boolean needsLinkCreation() {
        return (protocol != null && protocol.equalsIgnoreCase("custom")) || (!cmd.startsWith("http://") && !cmd.startsWith("https://") && !cmd.startsWith("rtmp://") && !cmd.startsWith("rtsp://"));
    }
}
