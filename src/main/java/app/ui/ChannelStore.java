/*
 * Holds the app's shared in-memory catalogue as static vectors and a map, and builds the name
 * lists shown in category menus. The name builders that take the lock, and clearAll, synchronize
 * on the shared lock object, while the add and set helpers, getGroupNames and getGroupNameList do
 * not. Each name builder returns a fresh vector that begins with fixed labels, except
 * getCachedGroupNames, which fills and returns the shared groupNameCache itself. clearAll empties
 * most collections but leaves the favourite id lists and every selection field untouched.
 */
package app.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import app.ui.model.CategoryInfo;
import app.ui.model.ChannelCategory;
import app.ui.model.ChannelGroup;
import app.ui.model.ChannelGroupStore;
import app.ui.model.ChannelIndexStore;
import app.ui.model.ChannelInfo;
import app.ui.model.ChannelItem2;
import app.ui.model.EpisodeGroup;
import app.ui.model.ExtraItem;
import app.ui.model.ItemCategory;
import app.ui.model.Channel;

public class ChannelStore
{
	/**
	 * Monitor shared by the locked name builders and clearAll, so a list rebuild never interleaves
	 * with a clear.
	 */
	static public Object lock = new Object();
	public static Vector<ChannelGroup> channelGroups = new Vector();
	public static Vector<ChannelGroupStore> historyChannels = new Vector();
	public static Vector<ChannelCategory> channels = new Vector();
	public static Vector<Channel> entries = new Vector();
	public static Vector<ChannelIndexStore> favourites = new Vector();
	public static Vector<ExtraItem> extras = new Vector();
	public static Vector<CategoryInfo> recentGroups = new Vector();
	public static Vector<ItemCategory> recentItems = new Vector();
	/**
	 * Keyed by the integer parsed from the text key given to putItem.
	 */
	public static HashMap<Integer, EpisodeGroup> episodeGroupsBySeason = new HashMap();
	public static Vector<MainScreen> items = new Vector();
	public static Vector<String> favouriteChannelNames = new Vector();
	public static Vector<String> favouriteMovieStreamIds = new Vector();
	public static Vector<String> favouriteSeriesIds = new Vector();
	/**
	 * Filled lazily by getCachedGroupNames and emptied by clearAll, so it reflects channelGroups
	 * as they were at the first call after the last clear.
	 */
	public static Vector<String> groupNameCache = new Vector();
	public static Vector<String> groupNames = new Vector();
	public static Vector<Channel> pendingEntries = new Vector();
	public static Vector<ChannelInfo> selectedChannels = new Vector();
	public static ChannelInfo selectedChannel = null;
	public static ChannelItem2 selectedItem =  null;
	public static Vector<ChannelItem2> selectedItems = new Vector();
	
	/**
	 * Linear scan using exact, case-sensitive equals on each group's name; returns the first
	 * match, or null when none matches.
	 */
	public static ChannelGroup findGroupByName(String paramString)
	{
		Iterator localIterator = channelGroups.iterator();
		while (localIterator.hasNext())
		{
			ChannelGroup localChannel = (ChannelGroup)localIterator.next();
			if (localChannel.name.equals(paramString)) {
				return localChannel;
			}
		}
		return null;
	}
		
	
	/**
	 * Passes each key in groupNames through ChannelGroup.lookup and lists the resolved group names
	 * after "All", unlike getGroupNameList, which outputs the raw keys.
	 */
	public static Vector<String> getGroupNames() {
		Vector<String> localVector = new Vector();
		localVector.add("All");
		Iterator localIterator = groupNames.iterator();
		while (localIterator.hasNext()) {
			String str = (String)localIterator.next();
			ChannelGroup localChannel = ChannelGroup.lookup(str);
			localVector.add(localChannel.name);
		}
		return localVector;
	}
	
	public static Vector getFavouriteGroupNames()
	{
		synchronized (lock)
		{
			Vector localVector = new Vector();
			localVector.add("Favourite");
			localVector.add("Recents");
			// The two fixed labels occupy indices 0 and 1, so channelGroups.get(i) lands at
			// position i + 2; with groups A and B the result is Favourite, Recents, A, B.
			for (int i = 0; i < channelGroups.size(); i++) {
				ChannelGroup localChannel = channelGroups.get(i);
				localVector.add(localChannel.name);
			}
			return localVector;
		}
	}
	
	public static Vector getHistoryNames()
	{
		synchronized (lock)
		{
			Vector localVector = new Vector();
			// Uses the upper-case ALL/FAVORITE labels plus History, so the store at
			// historyChannels index i appears at position i + 3.
			localVector.add("ALL");
			localVector.add("FAVORITE");
			localVector.add("History");
			for (int i = 0; i < historyChannels.size(); i++)
			{
				ChannelGroupStore localChannelGroupStore = historyChannels.get(i);
				localVector.add(localChannelGroupStore.name);
			}
			return localVector;
		}
	}

	/**
	 * Returns the shared cache itself, not a copy, so callers' changes affect later results; once
	 * filled, it ignores later changes to channelGroups until clearAll empties it.
	 */
	public static Vector<String> getCachedGroupNames() {
		synchronized (lock)
		{
			if (groupNameCache.isEmpty())
			{
				for (int i = 0; i < channelGroups.size(); i++)
				{
					ChannelGroup localChannel = channelGroups.get(i);
					groupNameCache.add(localChannel.name);
				}
			}
			return groupNameCache;
		}
	}

	public static Vector getRecentGroupNames()
	{
		synchronized (lock)
		{
			Vector localVector = new Vector();
			localVector.add("Favourite");
			localVector.add("Recents");
			// Same layout as getFavouriteGroupNames, but the names come from recentGroups.
			for (int i = 0; i < recentGroups.size(); i++)
			{
				CategoryInfo localCategoryInfo = recentGroups.get(i);
				localVector.add(localCategoryInfo.name);
			}
			return localVector;
		}
	}

	public static Vector getRecentItemNames() {
		synchronized (lock)
		{
			Vector localVector = new Vector();
			localVector.add("Favourite");
			localVector.add("Recents");
			for (int i = 0; i < recentItems.size(); i++)
			{
				ItemCategory localCategory = recentItems.get(i);
				localVector.add(localCategory.name);
			}
			return localVector;
		}
	}
	
	public static Vector getHistoryItemNames() {
		synchronized (lock)
		{
			Vector localVector = new Vector();
			localVector.add("ALL");
			localVector.add("FAVORITE");
			localVector.add("History");
			// Same three fixed labels as getHistoryNames, but followed by the channel category
			// names.
			for (int i = 0; i < channels.size(); i++)
			{
				ChannelCategory localCategory = channels.get(i);
				localVector.add(localCategory.name);
			}
			return localVector;
		}
	}

	public static void clearAll() {
		synchronized (lock)
		{
			channelGroups.clear();
			historyChannels.clear();
			channels.clear();
			entries.clear();
			favourites.clear();
			extras.clear();
			episodeGroupsBySeason.clear();
			groupNames.clear();
			groupNameCache.clear();
			pendingEntries.clear();
			items.clear();
			recentGroups.clear();
			recentItems.clear();
		}
	}

	/**
	 * Any exception is printed and swallowed, so the caller is never told whether the add
	 * happened.
	 */
	public static void addEntry(Channel paramEntry) {
		try {
			entries.add(paramEntry);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A key that is not a decimal integer, such as "S1", throws NumberFormatException; it is
	 * printed and nothing is stored. "03" and "3" both become key 3, and the later put replaces
	 * the earlier one.
	 */
	public static void putItem(String paramString, EpisodeGroup paramItem) {
		try {
			int i = Integer.parseInt(paramString);
			episodeGroupsBySeason.put(Integer.valueOf(i), paramItem);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setSelectedChannels(Vector<ChannelInfo> paramVector) {
		try {
			// Contents are replaced in place rather than by reassigning the field, so other
			// holders of selectedChannels see the new selection. A null argument throws after the
			// clear, leaving the vector empty.
			selectedChannels.clear();
			selectedChannels.addAll(paramVector);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns the raw keys from groupNames after "All", without the lookup that getGroupNames
	 * performs.
	 */
	public static Vector<String> getGroupNameList() {
		Vector localVector = new Vector();
		localVector.add("All");
		Iterator localIterator = groupNames.iterator();
		while (localIterator.hasNext()) {
			String str = (String)localIterator.next();
			localVector.add(str);
		}
		return localVector;
	}

	public static void setSelectedItems(Vector<ChannelItem2> paramVector) {
		try {
			// Same in-place replacement as setSelectedChannels, applied to the item selection.
			selectedItems.clear();
			selectedItems.addAll(paramVector);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
