/*
 * Channel list adapter that fills recycled rows through a ViewHolder. Each row shows the channel's
 * name, number and logo, plus a timeshift icon and a favourite icon. The logo is loaded with
 * Picasso, and favourite state comes from the shared AppState.favouriteChannelIds.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.database.FavChannelsDatabase;

import com.dallafen.masa2017.R;

import java.util.Vector;
import com.squareup.picasso.Picasso;

/**
 * Rows are drawn from the channels Vector given to the constructor, which is also the list
 * ArrayAdapter counts.
 */
public class ChannelListAdapter extends ArrayAdapter<Channel>
{

    public Vector<Channel> channels = new Vector<Channel>();
    public int layoutRes;
    public Context context;
    public FavChannelsDatabase repository;

    public ChannelListAdapter(Context context, int textViewResourceId, Vector<Channel> adapterChannels)
    {
        super(context, textViewResourceId, adapterChannels);
        this.layoutRes = textViewResourceId;
        this.context = context;
        this.channels = adapterChannels;
        // The repository is created here but is only null-checked in getView. Favourite membership
        // is read from AppState instead.
        this.repository = new FavChannelsDatabase(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder ;
        // Each view lookup is done once, when a row is first inflated. Recycled rows get their
        // holder back from the view tag.
        if(convertView==null)
        {
            // The context must be an Activity, otherwise this cast throws.
            final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutRes, parent, false);
            holder = new ViewHolder() ;
            holder.logo = (ImageView) convertView.findViewById(R.id.chan_logo);
            holder.name = (TextView) convertView.findViewById(R.id.chan_name);
            holder.number = (TextView) convertView.findViewById(R.id.chan_number);
            holder.timeshiftIcon = (ImageView) convertView.findViewById(R.id.timeshift_clock);
            holder.favIcon = (ImageView) convertView.findViewById(R.id.fav_icon);
            convertView.setTag(holder) ;
        }
        else
        {
            holder = (ViewHolder) convertView.getTag() ;
        }
        Channel item = channels.get(position) ;
        holder.name.setText(item.name);
        holder.number.setText(item.number);
        // An archive value of "0" hides the timeshift icon and anything else shows it. Both
        // branches set visibility, so a recycled row never keeps an old state. A null archive
        // throws here.
        if(!item.archive.equals("0")) {
            holder.timeshiftIcon.setVisibility(View.VISIBLE);
        } else {
            holder.timeshiftIcon.setVisibility(View.GONE);
        }
        try{

            // An empty logo string loads the local placeholder instead. A null logo throws, and
            // the exception is caught below, leaving the row's previous image.
            if( item.logo.isEmpty())
            {
                Picasso.with(context).load(R.drawable.placefinal2).into(holder.logo, null);
            }
            else
            {
                Picasso.with(context).load(item.logo).placeholder(R.drawable.placefinal2).into(holder.logo, null);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if (item.archive.equals("0")) {

        }
        // The favorite icon shows only when the channel id is in AppState.favouriteChannelIds. It is set to
        // GONE otherwise so recycled rows reset.
        if(repository!=null && AppState.favouriteChannelIds != null && !AppState.favouriteChannelIds.isEmpty() && AppState.favouriteChannelIds.contains(item.id)) { // item == channel
            holder.favIcon.setVisibility(View.VISIBLE);
        } else {

            holder.favIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds the row's views so getView can skip findViewById calls on reuse.
     */
    public static class ViewHolder
    {
        public ImageView logo;
        public TextView name;
        public TextView number;
        public ImageView timeshiftIcon;
        public ImageView favIcon;
    }
}
