/*
 * Shows a TV guide for one channel, read from the "currentChannelObj" extra, as a list of days
 * beside a paged list of programmes. onCreate resets the per-screen state and starts DayLoadTask,
 * which fetches the days, picks the one flagged as today and then starts ProgramLoadTask for page
 * "0". Each later day click or page move runs ProgramLoadTask again, which stores its result in
 * epg, recomputes pageCount and rebuilds the program list. The D-pad listeners keep currentPage
 * within 1..pageCount, wrapping from the last page to the first and back. Clicking an archived
 * programme runs ArchiveLinkResolver on a separate thread, which renews the portal session when
 * needed, asks for an archive link and posts openPlayer or an error toast back to the UI thread.
 */
package com.dallafen.masa2017;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;


import app.ui.Channel;
import app.ui.DayStat;
import app.ui.EpgDaysAdapter;
import app.ui.EpgProgramAdapter;
import app.ui.AuthRunnable;
import app.ui.ScheduleList;
import app.ui.StalkerProtocol;


import java.util.Vector;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * The fields are shared between the listeners and the inner task classes; they are read and
 * written on the UI thread except epg and days, which the tasks' doInBackground methods assign.
 */
public class TvGuideActivity extends AppCompatActivity {

    public TextView progDesc,pagesLabel;
    public ListView dayList,catchupProgramList;
    public EpgDaysAdapter dayAdapter;
    public EpgProgramAdapter programAdapter;
    /**
     * Holds the page most recently fetched by ProgramLoadTask; the selection listener reads its
     * items by the same positions the program adapter uses.
     */
    public ScheduleList epg;
    public RelativeLayout backgroundLayout;

    public Vector<DayStat> days;
    /**
     * True until the first successful page load, which takes its page number from the server
     * instead of from currentPage.
     */
    public boolean firstLoad=true;
    public Channel currentChannel;
    public static int currentPage = 0;
    /**
     * Total pages for the current day, computed in onPostExecute; it is 0 until a page has loaded
     * and is reset to 0 on a day click.
     */
    public int pageCount=0;
    /**
     * Date key of the chosen day, sent with every page request; it is empty until DayLoadTask or a
     * day click sets it.
     */
    public String currentDayId="";
    public int selectedDayIndex=0;
    /**
     * Set by a day click so that the next load with a non-zero server page overrides currentPage
     * once.
     */
    public boolean pendingDaySelect;
    public String upDirection="up",downDirection="down";
    /**
     * Day key and start time of the last chosen day and clicked row, appended to the programme
     * title to form the player's name.
     */
    public String currentKey="";
    public String currentStartTime="";

    /**
     * Starts PlayerActivity for an archive link; ArchiveLinkResolver calls it on the UI thread
     * once a link has been obtained.
     */
    public void openPlayer(String url, String description, String logo, String orgName){
        // The name joins the title, the "date_label" day key and the clicked row's start time with
        // no separators, so title T on day key K at start time S becomes "TKS".
        String name = orgName + currentKey + currentStartTime;
        Log.d("TvGuideActivity", "openPlayer: "+ name);
        Intent intent = new Intent(this,PlayerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("description", description);
        intent.putExtra("logo", logo);
        intent.putExtra("name", name);
        intent.putExtra("orgName", orgName);
        intent.putExtra("vodOrSeries", "vod");

        startActivity(intent);
    }



    /**
     * Sets up views and listeners, clears the per-screen state and starts loading the days;
     * getExtras() is dereferenced without a check, so the channel extra must be present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_guide);
        backgroundLayout = findViewById(R.id.top_relative_layout);

        try {
            // The background image loads asynchronously; until it arrives, or if it fails, the
            // layout shows the plain colorSettingBackground colour.
            Glide.with(this).load(Integer.valueOf(R.drawable.tv_guide_epg_background)).into(new CustomTarget() {
                @Override
                public void onResourceReady(Object resource, Transition transition) {
                    backgroundLayout.setBackground((Drawable) resource);
                }

                @Override
                public void onLoadStarted(Drawable drawable) {
                    backgroundLayout.setBackgroundColor(ContextCompat.getColor(TvGuideActivity.this, R.color.colorSettingBackground));

                }

                @Override
                public void onLoadFailed(Drawable drawable) {
                    backgroundLayout.setBackgroundColor(ContextCompat.getColor(TvGuideActivity.this, R.color.colorSettingBackground));

                }

                // Nothing is reset here, so a cleared request leaves whatever background was last
                // set.
                @Override
                public void onLoadCleared(Drawable drawable) {
                }
            });

        }
        catch (Exception e){
            // If Glide itself throws, the same fallback colour is used.
            backgroundLayout.setBackgroundColor(ContextCompat.getColor(TvGuideActivity.this, R.color.colorSettingBackground));
            e.printStackTrace();
        }
        dayList= findViewById(R.id.day_list);
        catchupProgramList = findViewById(R.id.catchup_program_list);
        progDesc= findViewById(R.id.prog_desc);
        pagesLabel= findViewById(R.id.pages);


        dayList.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // D-pad left on the day list closes the screen; returning false still lets the
                // list handle the key as well.
                if (( keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    try {
                        Log.d("TvGuideActivity", "onKey: calls");
                        finish();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }
                return false;
            }
        });

        days = new Vector<>();
        days.clear();
        firstLoad=true;
        // currentPage is static and outlives this activity, so it must be reset here.
        currentPage=0;
        pageCount=0;
        pendingDaySelect=false;
        currentKey="";
        currentStartTime="";
        // The channel is read before DayLoadTask starts because every ProgramLoadTask request uses
        // its id, and the player later receives its logo.
        currentChannel = (Channel) getIntent().getExtras().getSerializable("currentChannelObj");
        new DayLoadTask().execute(new String[0]);

        catchupProgramList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parenView, View view, int position, long id)
            {
                try {
                    if(epg != null) {
                        // Positions map directly onto epg.items, the same list handed to the
                        // program adapter, so the highlighted row's description appears in
                        // progDesc.
                        ScheduleList.Item item = epg.items.get(position);
                        progDesc.setText(item.description);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        catchupProgramList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // The start time is taken from the clicked row's own view before any link is
                // requested, so openPlayer can append it to the name.
                TextView progStartTime= v.findViewById(R.id.prog_start_time);
                if(progStartTime!=null){
                    currentStartTime = progStartTime.getText().toString();
                }
                ScheduleList.Item item = programAdapter.getItem(position);
                if(item != null)
                {
                    // Only rows with markArchive equal to 1 start a link request, with the item's
                    // command as the stream id and its title as orgName; clicks on other rows do
                    // nothing.
                    if(item.markArchive == 1){
                        new Thread(new ArchiveLinkResolver(TvGuideActivity.this, item.command, item.description, currentChannel.logo, item.title)).start();
                    }
                }
            }
        });

        dayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                try {
                    DayStat descriptor = days.get(position);
                    // Resetting currentPage and pageCount starts the new day from page 1 with no
                    // known total until the server answers.
                    currentPage=1;
                    pageCount=0;
                    currentDayId = descriptor.mysqlDate;
                    pendingDaySelect=true;
                    // The key joins the day's database date and display label, so date D and label
                    // L give "D_L".
                    currentKey=descriptor.mysqlDate + "_" + descriptor.humanDate;
                    Log.d("TvGuideActivity", "onItemClick: "+ currentKey);

                    // The list is emptied at once so rows of the previous day cannot be clicked
                    // while the new page loads.
                    catchupProgramList.setAdapter(null);
                    // Page "0" again lets the server pick the page, and pendingDaySelect then
                    // applies it to currentPage.
                    new ProgramLoadTask().execute(new String[]{"0", downDirection});
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


        if(catchupProgramList !=null){
            catchupProgramList.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Down on the last row loads the next page and wraps to page 1 after the last
                    // one; with pageCount 3, down at the end of page 3 loads page 1.
                    if (( keyCode == KeyEvent.KEYCODE_DPAD_DOWN ) && event.getAction() == KeyEvent.ACTION_DOWN){
                        int lastItemNumber = catchupProgramList.getCount() - 1;

                        Log.d("TvGuideActivity", "onKey: "+ currentPage +" "+ pageCount);
                        Log.d("TvGuideActivity", "onKey: "+ lastItemNumber +" "+ catchupProgramList.getSelectedItemPosition());
                        // Only the last row triggers paging; on other rows the list moves its own
                        // selection.
                        if ( (catchupProgramList.getSelectedItemPosition() == lastItemNumber) ) {
                            if(currentPage != pageCount){
                                ++currentPage;
                                // The day list is made unfocusable while the page loads;
                                // onPostExecute makes it focusable again on both the success and
                                // the failure path.
                                dayList.setFocusable(false);
                                catchupProgramList.setAdapter(null);
                                new ProgramLoadTask().execute(new String[]{String.valueOf(currentPage), downDirection});
                            }
                            else {
                                currentPage=1;
                                dayList.setFocusable(false);
                                catchupProgramList.setAdapter(null);
                                new ProgramLoadTask().execute(new String[]{String.valueOf(currentPage), downDirection});
                            }

                        }
                    }


                    else if (( keyCode == KeyEvent.KEYCODE_DPAD_UP ) && event.getAction() == KeyEvent.ACTION_DOWN){
                        Log.d("TvGuideActivity", "onKey: "+ currentPage +" " +pageCount+" "+catchupProgramList.getCount()+" "+catchupProgramList.getSelectedItemPosition());
                        // Up on the first row loads the previous page with upDirection, so the new
                        // page opens on its last row; on page 1 it wraps to pageCount.
                        if (catchupProgramList.getSelectedItemPosition() == 0 ) {
                            if(currentPage!= 1){
                                --currentPage;
                                dayList.setFocusable(false);
                                catchupProgramList.setAdapter(null);
                                new ProgramLoadTask().execute(new String[]{String.valueOf(currentPage), upDirection});
                            }
                            else{
                                // If pageCount is still 0 here, the request sends page "0".
                                currentPage=pageCount;
                                dayList.setFocusable(false);
                                catchupProgramList.setAdapter(null);
                                new ProgramLoadTask().execute(new String[]{String.valueOf(currentPage), upDirection});
                            }
                        }
                    }

                    else if (( keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        // Back closes the guide directly from the program list.
                        finish();
                    }
                    else if (( keyCode == KeyEvent.KEYCODE_DPAD_LEFT ) && event.getAction() == KeyEvent.ACTION_DOWN){
                        try {
                            // Left moves focus back to the day list instead of closing, unlike
                            // left pressed on the day list itself.
                            dayList.requestFocus();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    // Every key, handled here or not, is also passed to the activity's onKeyDown,
                    // whose result decides whether the list consumes it.
                    return TvGuideActivity.super.onKeyDown(keyCode, event);
                }
            });
        }
    }


    /**
     * Fetches one page for the selected channel and day in the background and rebuilds the program
     * list on the UI thread. Its parameters are a String array holding the page number as text and
     * a direction; doInBackground returns null on failure and "" on success.
     */
    public class ProgramLoadTask extends AsyncTask {
        /**
         * Decides where the selection lands after loading: upDirection selects the last row, any
         * other value selects the row the server marks.
         */
        public String direction = downDirection;
        @Override
        public Object doInBackground(Object[] strings) {
            String[] args = (String[]) strings;
            try {
                // The direction is stored before the request so it is set even when the request
                // fails.
                direction= args[1];
                // Uses the session token in AuthRunnable.authToken, which ArchiveLinkResolver may
                // replace.
                epg= StalkerProtocol.getSimpleEpgTable(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, currentChannel.id+"", currentDayId, args[0]);
            }
            catch (Exception e){
                e.printStackTrace();
                return null;
            }
            return "";
        }

        @Override
        public void onPostExecute(Object o) {
            String result = (String) o;
            try{
                findViewById(R.id.progress_main_bar).setVisibility(View.GONE);
                // On failure the list stays empty, since every caller cleared its adapter or never
                // set one, and only the day list's focus is restored.
                if(o == null){
                    dayList.setFocusable(true);
                    return;
                }
                try{
                    // The first load sends page "0", so the page number comes from the server's
                    // curPage and not from currentPage.
                    if(firstLoad){
                        currentPage= epg.curPage;
                        firstLoad=false;
                    }

                    // After a day click currentPage was reset to 1, but a non-zero server page replaces it
                    // once, so the list opens on the page the server chose.
                    if(pendingDaySelect && epg.curPage != 0)
                    {
                        currentPage = epg.curPage;
                        pendingDaySelect=false;
                    }

                    if(pagesLabel != null){
                        // Rounds up: totalItems 25 and maxPageItems 10 give 2 full pages plus 1
                        // for the remainder, so 3. A maxPageItems of 0 throws here, the exception
                        // is caught below, and pageCount and the label stay unchanged.
                        pageCount = epg.totalItems / epg.maxPageItems;
                        if(epg.totalItems % epg.maxPageItems != 0) pageCount++;
                        pagesLabel.setText("PAGE "+ currentPage + " OF " + pageCount + ".");
                    }

                }
                catch (Exception e){
                    e.printStackTrace();
                }
                // A failed request has returned above, so epg here holds the page just loaded; if
                // it is null, this throws and the outer catch leaves the list empty.
                programAdapter= new EpgProgramAdapter(epg.items, TvGuideActivity.this);
                catchupProgramList.setAdapter(programAdapter);
                dayList.setFocusable(true);
                try{
                    int selectedIndex = 0;
                    // Paging up opens the new page on its last row, so moving up continues from
                    // the bottom of the earlier page.
                    if(direction.equals(upDirection)){
                        int lastItemNumber = catchupProgramList.getCount() - 1;
                        Log.d("TvGuideActivity", "onPostExecute: "+ lastItemNumber);
                        selectedIndex= lastItemNumber;
                        catchupProgramList.setSelection(selectedIndex);
                    }
                    else{
                        // The server's selectedItem is treated as counted from one, so
                        // selectedItem 4 selects row index 3.
                        selectedIndex = epg.selectedItem - 1;
                        catchupProgramList.setSelection(selectedIndex);
                    }

                    // Focus moves into the program list so that D-pad keys reach its key listener.
                    catchupProgramList.requestFocus();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }



        }


        @Override
        public void onPreExecute() {
            // Shows the shared progress bar; onPostExecute hides it as its first step on every
            // outcome.
            findViewById(R.id.progress_main_bar).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Fetches the week's days in the background, fills the day list, selects the day flagged as
     * today and then chains the first ProgramLoadTask.
     */
    public class DayLoadTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] strings) {
            String[] args = (String[]) strings;
            try {
                // If this throws, days keeps the empty vector made in onCreate and the task still
                // reports success with "".
                days= StalkerProtocol.getWeekEpg(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void onPostExecute(Object o) {
            String result = (String) o;
            try{
                findViewById(R.id.progress_main_bar).setVisibility(View.GONE);
                // The adapter wraps the days vector itself, and the day click listener indexes
                // that same vector by position.
                dayAdapter = new EpgDaysAdapter(days, TvGuideActivity.this);
                dayList.setAdapter(dayAdapter);
                // If several days carry todayCount 1, the last one wins; if none does, the first
                // day is selected and currentDayId stays empty.
                for(int i = 0; i<days.size(); i++){
                    DayStat day = days.get(i);
                    if(day.todayCount==1){
                        selectedDayIndex = i;
                        currentDayId= day.getMysqlDate();
                        currentKey = day.mysqlDate+ "_" + day.humanDate;
                    }
                }
                dayList.setSelection(selectedDayIndex);
                // The program request needs currentDayId, so the first page load is chained here
                // after the days have arrived rather than started in onCreate.
                new ProgramLoadTask().execute(new String[]{"0", downDirection});
            }
            catch (Exception e){
                e.printStackTrace();
            }


        }


        @Override
        public void onPreExecute() {
            findViewById(R.id.progress_main_bar).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Obtains an archive playback link for one programme off the UI thread, renewing the portal
     * session when needed, and hands the link to openPlayer or shows an error toast.
     */
    public class ArchiveLinkResolver implements Runnable {
        public TvGuideActivity activity;
        public String url;
        public String description, streamId, logo, orgName;
        /**
         * When true, run stops retrying and returns without touching the UI.
         */
        public boolean cancelled;
        public ArchiveLinkResolver(TvGuideActivity caller, String streamId, String description, String logo, String orgName) {
            this.activity = caller;
            this.streamId = streamId;
            this.description = description;
            this.logo = logo;
            this.orgName = orgName;
        }

        @Override
        public void run() {
            url = "";
            // retry and retryCount together allow at most two link requests per click.
            boolean retry=false;
            int retryCount = 0;
            do {
                // a new session is needed when there is no token yet or the last request was rejected
                if(retry || AuthRunnable.authToken == null) {
                    // The new token is stored globally at once, so later requests from this screen
                    // use the new session.
                    String token = StalkerProtocol.handshake(AuthRunnable.portalMac, AuthRunnable.currentHost());
                    AuthRunnable.authToken = token;
                    int profileResult = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, activity);
                    // A profile result of 2 with stored credentials triggers a login and a second
                    // profile check; the session counts as valid only if that second result is 0.
                    if (profileResult == 2 && AuthRunnable.hostConfig.useCredentials)
                    {
                        if (StalkerProtocol.doAuth(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, AuthRunnable.hostConfig.username, AuthRunnable.hostConfig.password))
                        {
                            profileResult = StalkerProtocol.getProfile(AuthRunnable.portalMac, AuthRunnable.currentHost(), token, activity);
                            if (profileResult != 0)
                            {
                                AuthRunnable.authToken = null;
                                break;
                            }
                        }
                        else
                        {
                            AuthRunnable.authToken = null;
                            break;
                        }
                    }
                    else if (profileResult != 0)
                    {
                        // Any other non-zero profile result, including 2 when credentials are not
                        // used, clears the token and abandons the request.
                        AuthRunnable.authToken = null;
                        break;
                    }

                }
                // lastError is read right after this call, so it reflects this request.
                url = StalkerProtocol.createVodLinkFull(AuthRunnable.portalMac, AuthRunnable.currentHost(), AuthRunnable.authToken, "tv_archive", streamId, "", "", "0", "0");
                // Only a 403 causes a retry, and only once: the first 403 raises retryCount to 1,
                // which is below 2, so the loop repeats with a new handshake; a second 403 raises
                // it to 2 and stops.
                retry = StalkerProtocol.lastError==403 && ++retryCount < 2;
            }
            while (retry && !cancelled);
            // A break out of the loop still reaches this point with an empty url, since no link
            // request ran, and the failure is reported instead of opening the player.
            if(cancelled) return;
            if("".equals(url)) {
                activity.runOnUiThread(new Runnable() { public void run() {
                    Toast.makeText(activity, "Error while playing....", Toast.LENGTH_SHORT).show();
                }});
                return;
            }

            // url is written on this thread and read in the posted runnable; run() assigns it no
            // more after this point.
            activity.runOnUiThread(new Runnable() { public void run() {
                activity.openPlayer(url, description, logo, orgName);
            }});
        }
    }



}
