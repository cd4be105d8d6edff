/*
 * Shows a week of program guide for one channel: a day list, the selected day's programs and a
 * description of the selected program. Loads are queued as PendingRequest entries and run one at a
 * time by startNextRequest, guarded by the loading flag. Each EpgLoader thread fetches data and
 * posts the result back to the UI thread. There, updateDayList or updateProgramList clears loading
 * and starts the next queued request. The first load fetches the day list. Later loads append
 * pages of a day's programs to epgCache, which ProgramAdapter reads. Clicking an archive program
 * starts an ArchiveLauncher thread that obtains a stream link, re-authenticating if needed, and
 * then opens the player.
 */
package com.dallafen.masa2017;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.AuthRunnable;
import app.ui.Channel;
import app.ui.DayStat;
import app.ui.models.ServerConfig;
import app.ui.ScheduleList;
import app.ui.StalkerProtocol;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class EPGOfWeekActivity extends Activity {

	public ListView dayList, programList;
	public ArrayAdapter<String> dayAdapter;

	public Channel channel;
	public ProgramAdapter programAdapter;
	public TextView descView;
	public View loadingView;

	/**
	 * Stays null until the week list loads; EpgLoader uses null to decide between fetching days
	 * and fetching a program page.
	 */
	public Vector<DayStat> days;

	/**
	 * Date key of the day whose programs are shown, used as the epgCache key by the listeners, the
	 * loader and the adapter.
	 */
	public String selectedDayKey;
	/**
	 * Limits the selection and focus restore in updateProgramList to the first two program
	 * updates.
	 */
	public int playCount = 0;
	public View selectedDayView;
	public View selectedProgramView;
	/**
	 * Set to today's position when the days load; reapplied to the day list during the first
	 * program updates.
	 */
	public int selectedDayIndex = 0;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_epg_of_week);

	    HomeActivity.hideSystemUi(this);
	    
	    dayList = (ListView) findViewById(R.id.day_list);
	    programList = (ListView) findViewById(R.id.program_list);
	    descView = (TextView) findViewById(R.id.program_desc);
	    loadingView = findViewById(R.id.connecting_indicator);

	    // The channel arrives serialized in the intent extras; its id and logo are used by the
	    // loader and the archive launcher.
	    channel = (Channel) this.getIntent().getExtras().getSerializable("currentChannelObj");
	    
	    dayAdapter = new ArrayAdapter<String>(EPGOfWeekActivity.this,R.layout.text_item1big);
	    loadingView.setVisibility(View.VISIBLE);
		dayList.setAdapter(dayAdapter);
		dayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		dayList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()  {
		    @Override
		    public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
		    	// A day not yet cached gets a request with a null page, which EpgLoader loads as
		    	// page "0". A cached day is redrawn from the cache directly.
		    	try {
		    		DayStat day = days.get(position);
		    		selectedDayKey = day.mysqlDate;
		    		ScheduleList existing;
		    		synchronized (epgCache) {
		    			existing = epgCache.get(selectedDayKey);
		    		}
		    		if (existing == null) {
		    			enqueueRequest(selectedDayKey, null);
		    		} else {
		    			updateProgramList();
		    		}
		    		try {			    		
			    		selectedDayView = v;
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    		}
		    	} catch (Exception ex) { ex.printStackTrace(); }
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }
		});

		programList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScheduleList.Item it = (ScheduleList.Item) programAdapter.getItem(position);
				if (it != null) {
					if (it.markArchive == 1) {
		    			new Thread(new ArchiveLauncher(EPGOfWeekActivity.this, it.command, it.description, channel.logo, it.title)).start();
					}
				}
			}
		});

		programList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()  {
		    @Override
		    public void onItemSelected(AdapterView<?> a, View v, int position, long id) {
		    	try {
		    		ScheduleList existing;
		    		synchronized (epgCache) {
		    			existing = epgCache.get(selectedDayKey);
		    		}
		    		// Selecting a row past the loaded items asks for the next page. For example,
		    		// with 10 items cached, selecting row 10 raises pageIndex and queues that
		    		// page.
		    		if (existing != null && position < existing.items.size()) {
		    			ScheduleList.Item theChannel = existing.items.get(position);
		    			descView.setText(theChannel.description);
		    		} else {
		    			descView.setText("");
		    			existing.pageIndex++;
		    			enqueueRequest(selectedDayKey, ""+existing.pageIndex);
		    		}
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
		    		return;
		    	}
		    	try {
		    		selectedProgramView = v;
		    	} catch (Exception e) {
		    	}
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) { }
		});
		
		// Empty key, no page: because days is still null, the loader fetches the week list rather
		// than programs.
		enqueueRequest("", null);
	}

	/**
	 * Maps a day key to its ScheduleList; later pages are appended into the same object. Accessed
	 * while synchronized on the map itself.
	 */
	public Map<String,ScheduleList> epgCache = new HashMap<String,ScheduleList>();
	

	/**
	 * Posted to the UI thread so list updates never run on a loader thread.
	 */
	public Runnable programsUpdater = new Runnable()  {
		@Override
		public void run() {
			updateProgramList();
		}
	};

	public Runnable daysUpdater = new Runnable()  {
		@Override
		public void run() {
			updateDayList();
		}
	};

	
	/**
	 * equals compares the day key and page without regard to case. A null day key on either side
	 * never matches, and a null page only matches another null page. Only used for scanning the
	 * queue, so hashCode is not overridden.
	 */
	public class PendingRequest {
		public String dayKey, page;
		public PendingRequest(String dayKey, String page) {
			this.dayKey = dayKey;
			this.page = page;
		}

		@Override
		public boolean equals(Object obj) {
			if(obj instanceof PendingRequest) {
				PendingRequest other = (PendingRequest) obj;
				if (other.dayKey == null || dayKey == null) return false;
				if (other.page == null && page != null) return false;
				if (other.page != null && page == null) return false;
				boolean eq = other.dayKey.equalsIgnoreCase(dayKey) &&
						(( other.page == null && page == null) || other.page.equalsIgnoreCase(page));
				return eq;
		    }
		    return false;
		}
	}
	
	/**
	 * FIFO queue; the head is taken by startNextRequest.
	 */
	public List<PendingRequest> pendingRequests = new ArrayList<PendingRequest>();
	
    /**
     * True while one EpgLoader runs. The update methods and the loader's failure path clear it and
     * then call startNextRequest, which serializes all loads.
     */
    public boolean loading;
    
    /**
     * The head is removed after its thread starts; the loader keeps its own copies of the key and
     * page.
     */
    public void startNextRequest() {
    	if (pendingRequests.isEmpty() == false && !loading) {
    		PendingRequest pr = pendingRequests.get(0);
   			loading = true;
    		new Thread(new EpgLoader(EPGOfWeekActivity.this, pr.dayKey, channel, pr.page)).start();
   			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
   				loadingView.setVisibility(View.VISIBLE);
   			}
	   		pendingRequests.remove(0);
    	}
    }
    
    /**
     * A request equal to one still queued is dropped. One already running has left the list, so it
     * can be queued again.
     */
    public void enqueueRequest(String dayKey, String page) {
	    PendingRequest req = new PendingRequest(dayKey, page);
	    boolean needed = true;
    	for (PendingRequest r : pendingRequests) {
    		if (r.equals(req)) {
    			needed = false;
    			break;
    		}
    	}
    	if (needed) pendingRequests.add(req);
    	startNextRequest();
    }
	

    // Loads the list of days, or one page of a day's programs once the days are known
	public class EpgLoader implements Runnable {
		public EPGOfWeekActivity activity;
		/**
		 * Used when the request carries no page.
		 */
		public String page = "0";
		public Channel channel;
        public String dayKey;

        public EpgLoader(EPGOfWeekActivity activity, String dayKey, Channel ch, String page) {
			this.activity = activity;
			this.dayKey = dayKey;
			this.channel = ch;
			if (page != null) this.page = page;
		}
		
		@Override
		public void run() {
			// On the first run the passed day key is ignored and replaced by today's key from the
			// week list.
			if (days == null) {
				Vector<DayStat> dayV = StalkerProtocol.getWeekEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
				// On failure loading is cleared so the queue keeps moving. days stays null, so the
				// next request retries the week list.
				if (dayV == null) {
					activity.runOnUiThread(new Runnable() { public void run() {
						loadingView.setVisibility(View.GONE);
						loading = false;
						startNextRequest();
					}});
					return;
				}
				days = new Vector<DayStat>();
				for (int i = 0; i < dayV.size(); i++) {
					DayStat stat = dayV.get(i);
					// The entry with todayCount 1 becomes the selected day and index.
					if (stat.todayCount == 1) {
						dayKey = stat.mysqlDate;
						selectedDayKey = dayKey;
						selectedDayIndex = i;
					}
					days.add(stat);
				}
				// Programs are not fetched here; they follow from day selection.
				activity.runOnUiThread(daysUpdater);
				return;
			} else {
		    	// The network call runs on this thread, while the cache merge below runs on the UI
		    	// thread.
		    	final ScheduleList epg = StalkerProtocol.getSimpleEpgTable(AuthRunnable.portalMac, AuthRunnable.currentHost(), 
		    			AuthRunnable.authToken, ""+channel.id, dayKey, page);
				activity.runOnUiThread(new Runnable() { public void run() {
				if (epg != null) {
					synchronized (epgCache) {
						// The first page creates the entry and later pages append to it. An empty
						// page marks the end by shrinking totalItems to the loaded count. For
						// example, 40 announced and 30 loaded becomes 30, so the adapter stops
						// showing placeholder rows.
						if (epgCache.containsKey(dayKey) == false) epgCache.put(dayKey, epg);
						else {
							ScheduleList existing = epgCache.get(dayKey);
							if (epg.items.size() > 0) existing.items.addAll(epg.items); 
							else existing.totalItems = existing.items.size();
						}
					}
				}
				// Runs even when the fetch failed, so loading is cleared and the queue continues.
				updateProgramList();
				}});
				return;
			}
		}
	}
	
	/**
	 * Points the program adapter at the selected day's cache entry, creating the adapter once and
	 * swapping its list afterwards. Then it releases the loading flag.
	 */
	public void updateProgramList() {
		try{
			@SuppressWarnings("deprecation")
			int sdk = android.os.Build.VERSION.SDK_INT;
			if(sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				loadingView.setVisibility(View.GONE);
			}
			ScheduleList existing;
			synchronized (epgCache) {
				existing = epgCache.get(selectedDayKey);
			}
			if (existing != null) {
				if (programAdapter == null) {
					programAdapter = new ProgramAdapter(this, existing);
					programList.setAdapter(programAdapter);
				} else {
					programAdapter.epg = existing;
					programAdapter.notifyDataSetChanged();
					programList.invalidate();
				}

	    		// selectedItem is treated as one-based. For example, selectedItem 5 with
	    		// totalItems 3 is clamped to 2, selecting row 1 and showing item 1's description.
	    		if (playCount < 2) {
	    			Log.d("EPGOfWeekActivity", "updateEPGOfDay: play two time");
		    		playCount++;
		    		dayList.setSelection(selectedDayIndex);
		    		programList.requestFocus();
		    		if (existing.selectedItem != 0) {
		    			if (existing.selectedItem >= existing.totalItems) {
		    				existing.selectedItem = (existing.totalItems - 1);
		    			}
		    			programList.setSelection(existing.selectedItem - 1);
		    			if (existing.selectedItem > 0 && existing.items.size() >= existing.selectedItem)
		    				descView.setText(existing.items.get(existing.selectedItem - 1).description);
		    		}
	    		}
			}
			// Cleared even when the selected day has no cache entry yet, so queued requests still
			// run.
			loading = false;
			startNextRequest();
		} catch(Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Rebuilds the day list from days with human-readable dates, then releases the loading flag
	 * and starts the next request.
	 */
	public void updateDayList() {
		@SuppressWarnings("deprecation")
		int sdk = android.os.Build.VERSION.SDK_INT;
		if(sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			loadingView.setVisibility(View.GONE);
		}
		dayAdapter.clear();
		for (DayStat day : days) {
			dayAdapter.add(day.humanDate);
		}
		dayAdapter.notifyDataSetChanged();
		dayList.invalidate();
		loading = false;
		startNextRequest();
	}
	
	/**
	 * Passes the stream link and program details to PlayerActivity under the keys url,
	 * description, logo and name.
	 */
	public void openPlayer(String link, String movieDesc, String movieLogo, String movieName) {
		Intent playerIntent = new Intent(EPGOfWeekActivity.this, PlayerActivity.class);
		playerIntent.putExtra("url", link);
		playerIntent.putExtra("description", movieDesc);
		playerIntent.putExtra("logo", movieLogo);
		playerIntent.putExtra("name", movieName);
		this.startActivity(playerIntent);
	}
	
	
	/**
	 * getCount reports the server's totalItems, which can exceed the loaded items. Rows beyond the
	 * loaded ones show a placeholder, and drawing them requests the following page.
	 */
	public class ProgramAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public ScheduleList epg;
		
	    public ProgramAdapter(EPGOfWeekActivity epgOfWeekActivity, ScheduleList epg) {
	    	this.epg = epg;
	    	inflater = (LayoutInflater)epgOfWeekActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

		@Override
		public int getCount() {
			return epg.totalItems;
		}

		@Override
		public Object getItem(int position) {
			// Rows not yet loaded return null, which the click handler skips.
			if (position < 0) return null;
			if (position >= epg.items.size()) return null;
			return epg.items.get(position);
		} 

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) convertView = inflater.inflate(R.layout.text_item2big, parent, false);
			TextView text = (TextView) convertView.findViewById(R.id.text_big);
			
			if (position < epg.items.size()) {
				ScheduleList.Item prg = epg.items.get(position);
				text.setText(prg.time+" - "+prg.title);
			} else {
				// Reached the end of the loaded items: request the next page
				text.setText("Connecting...");
		    	// pageIndex is advanced before queuing, so the request names the page after the
		    	// last one asked for.
		    	epg.pageIndex++;
				enqueueRequest(selectedDayKey, ""+epg.pageIndex);
			}

	        return convertView;
		}
	}

	
	// Archive stream launcher thread object
	public class ArchiveLauncher implements Runnable {
		public EPGOfWeekActivity activity;
		public String archiveId;
		public String description;
		public String logo, name;
		public String response;
		
        public ArchiveLauncher(EPGOfWeekActivity epgOfWeekActivity, String cmdId,
				String description2, String logo2, String name2) {
			// constructor
        	activity = epgOfWeekActivity;
    		archiveId = cmdId;
    		description = description2;
    		logo = logo2;
    		name = name2;
		}

		@Override
		public void run() {
    		response = "";
			boolean repeat = false;
    		int mac_errors = 0;
    		do {
        		// A handshake is redone when there is no token or after a forbidden response. A
        		// profile result of 2 with credentials enabled triggers doAuth and a second
        		// profile check. Any other nonzero result clears the token and stops.
        		if(repeat || AuthRunnable.authToken == null) {
    	    		repeat = false;
    	    		AuthRunnable.authToken = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
    	    		int watchdog = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity);
    	    		if(watchdog == 2 && AuthRunnable.hostConfig.useCredentials) {
    	    			ServerConfig config = AuthRunnable.hostConfig;
    	    			if(StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, config.username, config.password)){
    	    				watchdog = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, activity);
    	    				if(watchdog != 0){
    	    					AuthRunnable.authToken = null;
    	    					return;
    	    				}
    	    			}else{
    	    				AuthRunnable.authToken = null;
    	    				return;
    	    			}
    	    		}else if(watchdog != 0){
    					AuthRunnable.authToken = null;
    					return;
    				}
        		}
        		response = StalkerProtocol.createVodLinkFull(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, "tv_archive", archiveId, "", "", "0", "0");
        		// A 403 retries once with a fresh handshake. The first 403 sets mac_errors to 1
        		// and repeats; a second sets it to 2 and ends the loop without opening the player.
        		if(StalkerProtocol.lastError == HttpURLConnection.HTTP_FORBIDDEN && ++mac_errors < 2) repeat = true;
    		} while(repeat && !cancelled);
    		
    		if(cancelled || mac_errors >= 2)return;
    		
    		activity.runOnUiThread(new Runnable() { public void run() {
    			activity.openPlayer(response, description, logo, name);
    	    }});
    		
    	}

		/**
		 * When set, it ends the retry loop and prevents the player from opening.
		 */
		public boolean cancelled = false;
	}
}
