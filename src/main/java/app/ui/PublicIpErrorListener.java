package app.ui;

import com.dallafen.masa2017.HomeActivity;

public class PublicIpErrorListener implements b.b.b.o.a {
    public final HomeActivity activity;

    public PublicIpErrorListener(HomeActivity activity){
        this.activity = activity;
    }
    @Override
    public void a(b.b.b.s error) {
        // Any failure starts a new public-address lookup against api.ipify.org.
        HomeActivity.startPublicIpLookup(activity, "https://api.ipify.org");
    }
}
