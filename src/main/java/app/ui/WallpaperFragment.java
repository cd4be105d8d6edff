/*
 * Presents twelve wallpaper thumbnails and saves the one the user taps as the main-screen
 * background. onCreateView picks a TV, tablet or phone layout, registers this fragment as the
 * click listener for every thumbnail, and loads each drawable through Glide at 300x169 without
 * caching. onClick maps the tapped view id to that drawable's resource name. saveBackground then
 * stores the name under backgroundis in the backgroundPref preferences and confirms with a toast.
 * The stored value is the resource name as text, such as back115, not the numeric resource id.
 */
package app.ui;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dallafen.masa2017.HomeActivity;
import com.dallafen.masa2017.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class WallpaperFragment extends Fragment implements View.OnClickListener {
	/**
	 * Filled in onCreateView from the default display; only densityDpi is used, and only for the
	 * TV-mode test.
	 */
	public DisplayMetrics displaymetrics;
	/**
	 * Read from the isTablet boolean resource, which can vary by resource qualifier; outside TV
	 * mode it chooses between the tablet and phone layouts.
	 */
	public boolean isTablet;

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		// The param1 and param2 arguments are read but their values are discarded, so arguments do
		// not change the fragment.
		Bundle arguments = getArguments();
		if (arguments != null) {
			arguments.getString("param1");
			getArguments().getString("param2");
		}
	}

	@Override
	public View onCreateView(LayoutInflater paramLayoutInflater,
			ViewGroup paramViewGroup, Bundle paramBundle) {
		this.isTablet = this.getResources().getBoolean(R.bool.isTablet);
		this.displaymetrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(this.displaymetrics);
		int j;
		int k = 0;
		// isTvMode decides from the UI mode service and the screen density; k only records its
		// result as 0 or 1.
		boolean bool = HomeActivity.isTvMode(
				(UiModeManager) this.getActivity().getSystemService("uimode"),
				this.displaymetrics.densityDpi);
		if (bool)
			k = 1;
		// TV mode takes precedence over the tablet flag, so a TV device that reports isTablet
		// still gets the TV layout.
		if (k != 0) {
			j = R.layout.fragment_change_background_tv;
		} else {
			if (this.isTablet)
				j = R.layout.fragment_change_background;
			else
				j = R.layout.fragment_change_background_mobile;
		}
		// Inflated without attaching, because the fragment framework adds the returned view to the
		// container itself.
		View localView = paramLayoutInflater.inflate(j, paramViewGroup, false);
		// All twelve ids must exist in whichever of the three layouts was chosen. A missing one
		// makes findViewById return null, and the matching setOnClickListener below then throws.
		ImageView localImageView1 = (ImageView) localView
				.findViewById(R.id.bg_main1);
		ImageView localImageView2 = (ImageView) localView
				.findViewById(R.id.bg_main2);
		ImageView localImageView3 = (ImageView) localView
				.findViewById(R.id.bg_main3);
		ImageView localImageView4 = (ImageView) localView
				.findViewById(R.id.bg_main4);
		ImageView localImageView5 = (ImageView) localView
				.findViewById(R.id.bg_main5);
		ImageView localImageView6 = (ImageView) localView
				.findViewById(R.id.bg_main6);
		ImageView localImageView7 = (ImageView) localView
				.findViewById(R.id.bg_main7);
		ImageView localImageView8 = (ImageView) localView
				.findViewById(R.id.bg_main8);
		ImageView localImageView9 = (ImageView) localView
				.findViewById(R.id.bg_main9);
		ImageView localImageView10 = (ImageView) localView
				.findViewById(R.id.bg_main10);
		ImageView localImageView11 = (ImageView) localView
				.findViewById(R.id.bg_main11);
		ImageView localImageView12 = (ImageView) localView
				.findViewById(R.id.bg_main12);

		// Every thumbnail shares this fragment as its listener; onClick tells them apart by view
		// id.
		localImageView1.setOnClickListener(this);
		localImageView2.setOnClickListener(this);
		localImageView3.setOnClickListener(this);
		localImageView4.setOnClickListener(this);
		localImageView5.setOnClickListener(this);
		localImageView6.setOnClickListener(this);
		localImageView7.setOnClickListener(this);
		localImageView8.setOnClickListener(this);
		localImageView9.setOnClickListener(this);
		localImageView10.setOnClickListener(this);
		localImageView11.setOnClickListener(this);
		localImageView12.setOnClickListener(this);

		// Each request skips both memory and disk caches, so thumbnails are decoded from resources
		// on every view creation, and override downsamples them to 300x169. All twelve calls share
		// this one try, so a failure stops the loads after it.
		try {
			Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back111))
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.override(300, 169).into(localImageView1);

			Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back112))
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.override(300, 169).into(localImageView2);

			Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back113))
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.override(300, 169).into(localImageView3);

			Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back114))
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.override(300, 169).into(localImageView4);

			Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back115))
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.override(300, 169).into(localImageView5);

			Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back116))
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.override(300, 169).into(localImageView6);

			Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back117))
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.override(300, 169).into(localImageView7);

			Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back118))
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.override(300, 169).into(localImageView8);

			Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back119))
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.override(300, 169).into(localImageView9);

			Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back120))
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.override(300, 169).into(localImageView10);

			Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back121))
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.override(300, 169).into(localImageView11);

			Glide.with(getActivity()).load(Integer.valueOf(R.drawable.back122))
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.override(300, 169).into(localImageView12);

		} catch (Exception localException) {
			localException.printStackTrace();
		}

		return localView;
	}

	/**
	 * commit writes synchronously and returns a success flag, which is ignored; the toast shows
	 * either way. Any exception, such as getActivity returning null after detach, is printed and
	 * the save is skipped.
	 */
	public void saveBackground(String paramString) {
		try {
			SharedPreferences.Editor localEditor = this
					.getActivity()
					.getSharedPreferences("backgroundPref",
							Context.MODE_PRIVATE).edit();
			localEditor.putString("backgroundis", paramString);
			localEditor.commit();
			Toast localToast = Toast.makeText(this.getActivity(),
					"You have changed the main screen wallpaper.",
					Toast.LENGTH_SHORT);
			localToast.show();
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

	public void onClick(View paramView) {
		try {
			String str;
			// Each case saves the drawable that onCreateView loaded into that view, e.g. bg_main5
			// shows back115 and saves "back115". Views with any other id return without saving.
			switch (paramView.getId()) {
			case R.id.bg_main1:
				str = "back111";
				break;
			case R.id.bg_main2:
				str = "back112";
				break;
			case R.id.bg_main3:
				str = "back113";
				break;
			case R.id.bg_main4:
				str = "back114";
				break;
			case R.id.bg_main5:
				str = "back115";
				break;
			case R.id.bg_main6:
				str = "back116";
				break;
			case R.id.bg_main7:
				str = "back117";
				break;
			case R.id.bg_main8:
				str = "back118";
				break;
			case R.id.bg_main9:
				str = "back119";
				break;
			case R.id.bg_main10:
				str = "back120";
				break;
			case R.id.bg_main11:
				str = "back121";
				break;
			case R.id.bg_main12:
				str = "back122";
				break;
			default:
				return;
			}
			// Reached only when one of the twelve cases has set str.
			this.saveBackground(str);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
}
