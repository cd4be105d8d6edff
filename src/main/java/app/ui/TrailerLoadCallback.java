/*
 * Volley listener for a trailer lookup. It takes the first entry of the response's "results" array
 * and stores its "key" as the activity's trailerId. It then plays that key unless it is empty or
 * "n/a". Before reading the key, it marks the activity resumed and registers the YouTube player
 * view as a lifecycle observer.
 */
package app.ui;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.dallafen.masa2017.MoviesVivaDramaDetailActivity;
import com.dallafen.masa2017.R;

import org.json.JSONArray;
import org.json.JSONObject;
import com.android.volley.Response;

public class TrailerLoadCallback implements Response.Listener {
   public final MoviesVivaDramaDetailActivity activity;

   public TrailerLoadCallback(MoviesVivaDramaDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onResponse(Object response) {
      String trailerResult =(String) response;

      try{
         // Skips "[]" even when padded with spaces, an empty body, and an HTML page starting with
         // "<!DOCTYPE", since none of these parse as a JSON object.
         if(!trailerResult.trim().equals("[]")
                 && !trailerResult.isEmpty()  &&
                 !trailerResult.startsWith("<!DOCTYPE")) {
            JSONArray jsonArray = new JSONObject(trailerResult).getJSONArray("results");

            if (jsonArray != null && jsonArray.length() > 0) {
               JSONObject object = jsonArray.getJSONObject(0);

               activity.resumed = true;
               activity.youTubePlayerView = ((YouTubePlayerView) activity.findViewById(R.id.youtube_player_view));
               // Registered on each response that reaches here, so the player view follows the
               // activity's lifecycle events.
               activity.getLifecycle().addObserver(activity.youTubePlayerView);
               activity.trailerId = object.getString("key");

               // "N/A" in any letter case is rejected too, because the comparison ignores case.
               if (activity.trailerId != null && !activity.trailerId.isEmpty())
                  if(!activity.trailerId.equalsIgnoreCase("n/a"))
                     activity.playTrailer(activity.trailerId);
            }

         }
      }catch(Exception e){
         e.printStackTrace();
      }
   }
}
