/*
 * Holds the app's shared catalogue lists and current selections as static fields, and provides the
 * methods that fill and read them. The add methods that take a Context first read excluded titles
 * from a CategoryDatabase table. Then, under the single lock object, they append each entry whose
 * AppConstants.appKey-prefixed title is absent from that table. addSeries and
 * addMoviesWithFavourites also insert "Favourite" and "History" placeholders at positions 1 and 2.
 * Readers take the same lock. getCategories and the name getters return new vectors, while
 * getSeries, getMovies and getItems hand back the shared vectors themselves.
 */
package app.ui;

import android.content.Context;

import app.database.CategoryDatabase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class AppState
{

    public static Queue<String> pendingQueue = new LinkedList<>();
    /**
     * Filled by addCategories with each kept category's censored value, keyed by title; a repeated
     * title overwrites the earlier value.
     */
    public static HashMap<String,Integer> censoredByCategoryTitle = new HashMap<>();
    public static Vector<Category> categories = new Vector<Category>();
    public static Vector<Channel> channels = new Vector<Channel>();
    /**
     * The methods below hold this monitor while they read or change the lists, so one
     * filter-and-append pass is not interleaved with another.
     */
    public static Object lock = new Object();
    public static Vector<Category2> movies = new Vector<Category2>();
    public static Vector<Movie> entries = new Vector<Movie>();
    public static int selectedMovieIndex;
    public static Movie selectedEntry = null;
    public static Category2 selectedMovie = null;
    public static Vector<Category3> series = new Vector<Category3>();
    public static Category3 selectedSeries = null;
    public static Vector<Movie2> seriesItems = new Vector<Movie2>();
    public static Movie2 selectedSeriesItem = null;
    public static Vector<Channel> items = new Vector<Channel>();
    public static Vector<MainScreen> mainScreens = new Vector<MainScreen>();
    /**
     * Set by SeriesItemClickListener2 to the tapped episode just before it starts the detail
     * screen.
     */
    public static SeriesEntry selectedTvSeries = null;
    public static MediaNode selectedVodFile = null;
    public static Vector<Movie> cachedEntries = new Vector<Movie>();
    public static Vector<Movie2> cachedSeriesItems = new Vector<Movie2>();
    public static Vector<Integer> favouriteChannelIds = new Vector<>();
    public static Vector<Integer> movieIds = new Vector<>();
    public static Vector<String> seriesNames = new Vector<>();
    public static Vector<String> movieNames = new Vector<>();

    /**
     * Adds the given categories, skipping any title found in the "cattable" table under
     * AppConstants.appKey + title. A null argument does nothing.
     */
    public static void addCategories(Vector<Category> categories,Context context) {
        if (categories==null)
            return;
        // The database read runs before the lock is taken, so the lock covers only the in-memory
        // filtering. Table entries carry the appKey prefix, so a title "News" is skipped when the
        // table holds appKey + "News".
        Vector<String> dbcategories = new CategoryDatabase(context).getCategories("cattable");
        synchronized(lock){
            for (Category category:categories){
                if(dbcategories.contains(AppConstants.appKey+category.title))
                {
                    continue;
                }
                AppState.categories.add(category);
                censoredByCategoryTitle.put(category.title,category.censored);
            }
        }
    }

    public static void addSeries(Vector<Category3> series,Context context) {
        if (series==null)
            return;
        Vector<String> dbcategories = new CategoryDatabase(context).getCategories("seriestable");
        synchronized(lock){
            for (Category3 series1:series){
                if(dbcategories.contains(AppConstants.appKey+series1.title))
                {
                    continue;
                }
                AppState.series.add(series1);
            }
            // AppState.series must hold at least one entry at this point, since add(1, ...) throws
            // on an empty vector. Kept entries [Drama, Comedy] become [Drama, Favourite, History,
            // Comedy]. Each call inserts another pair of placeholders.
            AppState.series.add(1,new Category3("Favourite","Favourite",0));
            AppState.series.add(2,new Category3("History","History",0));
        }
    }

    public static Vector<String> getCategoryNames() {
        synchronized(lock) {
            Vector<String> categoryNames = new Vector<>();
            // Throws when categories is empty, because get(0) has no element. "FAVORITE" is placed
            // second: categories [All, News, Sport] give [All, FAVORITE, News, Sport].
            categoryNames.add(categories.get(0).title);
            categoryNames.add("FAVORITE");
            for (int i = 1; i < categories.size(); i++) {
                categoryNames.add(categories.get(i).title);
            }
            return categoryNames;
        }
    }

    public static void addMovies(Vector<Category2> movies,Context context){

        if (movies==null)
            return;
        Vector<String> dbcategories = new CategoryDatabase(context).getCategories("movietable");
        synchronized(lock){
            for (Category2 movie:movies){
                if(dbcategories.contains(AppConstants.appKey+movie.title))
                {
                    continue;
                }
                AppState.movies.add(movie);
            }
        }

    }

    public static Vector<String> getSeriesNames(){

        synchronized(lock) {
            Vector<String> seriesNames = new Vector<>();

            // Titles come in list order, so placeholders inserted by addSeries appear at positions
            // 1 and 2 of the result.
            for (Category3 s : series) {
                seriesNames.add(s.title);
            }

            return seriesNames;
        }
    }

    public static Vector<String> getMovieNames() {
        synchronized(lock) {
            Vector<String> movieNames = new Vector<>();

            for (Category2 movie : movies) {
                movieNames.add(movie.title);
            }

            return movieNames;
        }
    }

    /**
     * Adds only channels whose hidden flag is false. Each element must be a Movie2 for the
     * cast to succeed.
     */
    public static void addSeriesItems(Vector<Movie2> seriesItems) {

        if (seriesItems==null)
            return;
        synchronized(lock){
            for (Channel liveChannel:seriesItems){
                if(!liveChannel.hidden)
                    AppState.seriesItems.add((Movie2) liveChannel);
            }
        }
    }

    /**
     * Uses the same table filtering as addSeries but inserts no Favourite or History placeholders,
     * so it has no minimum size.
     */
    public static void addSeriesFiltered(Vector<Category3> series,Context context){

        if (series==null)
            return;
        Vector<String> dbcategories = new CategoryDatabase(context).getCategories("seriestable");
        synchronized(lock){
            for (Category3 series1:series){
                if(dbcategories.contains(AppConstants.appKey+series1.title))
                {
                    continue;
                }
                AppState.series.add(series1);
            }
        }
    }

    public static void addMoviesWithFavourites(Vector<Category2> movies,Context context) {

        if (movies == null)
            return;
        Vector<String> dbcategories = new CategoryDatabase(context).getCategories("movietable");
        synchronized (lock) {
            for (Category2 movie : movies) {
                if (dbcategories.contains(AppConstants.appKey + movie.title)) {
                    continue;
                }
                AppState.movies.add(movie);
            }
            // As in addSeries, AppState.movies must be non-empty here. Kept [A, B] become [A,
            // Favourite, History, B].
            AppState.movies.add(1, new Category2("Favourite", "Favourite", 0));
            AppState.movies.add(2, new Category2("History", "History", 0));
        }
    }

    /**
     * Clears categories, channels, entries and movies only. Category3, items, live channels and the
     * other lists keep their contents.
     */
    public static void clearLists() {
        synchronized (lock) {
            categories.clear();
            channels.clear();
            entries.clear();
            movies.clear();
        }
    }

    /**
     * Replaces the previous screens with the ones given; a null argument leaves the old list in
     * place.
     */
    public static void setMainScreens(Vector<MainScreen> ms) {
        if (ms == null)
            return ;
        mainScreens.clear();
        synchronized (lock) {
            mainScreens.addAll(ms);
        }
    }

    public static Vector<Category> getCategories() {
        // Copies under the lock, so callers can iterate the result while other threads change
        // categories.
        Vector<Category> cats = new Vector<>();
        synchronized (lock) {
            for (Category cat : categories) {
                cats.add(cat);
            }
        }
        return cats;
    }

    public static void addItems(Vector<Channel> channels) {
        if (channels==null)
            return;
        synchronized(lock){
            for (Channel channel:channels){
                AppState.channels.add(channel);
            }
        }
    }

    public static void addAllItems(Vector<Channel> channels) {
        if (channels==null)
            return;
        synchronized(lock){
            // Unlike addItems, which fills channels, this appends to the separate items vector
            // that getItems returns.
            AppState.items.addAll(channels);
        }
    }

    public static Vector<Category3> getSeries() {
        synchronized (lock) {
            // Returns the live shared vector, not a copy, so changes through it alter
            // AppState.series, and the caller's iteration happens outside the lock.
            return series;
        }
    }

    public static void addEntries(Vector<Movie> entries) {
        if (entries==null)
            return;
        synchronized(lock){
            for (Movie entry:entries){
                AppState.entries.add(entry);
            }
        }
    }

    public static Vector<Category2> getMovies() {
        synchronized (lock) {
            // Also hands out the shared vector itself; the lock is released as soon as the
            // reference is returned.
            return movies;
        }
    }

    public static Vector<Channel> getItems() {
        synchronized (lock) {
            return items;
        }
    }
}
