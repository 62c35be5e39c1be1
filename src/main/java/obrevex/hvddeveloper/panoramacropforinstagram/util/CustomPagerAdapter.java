/*
 * Feeds a ViewPager one ImageView per Uri. getCount sizes the pager from the list, which is held
 * by reference and read on every call. instantiateItem builds a page's view and attaches it, and
 * destroyItem detaches that same view when the pager drops the page.
 */
package obrevex.hvddeveloper.panoramacropforinstagram.util;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * The preview: one tile a page, read from its Uri.
 */
public class CustomPagerAdapter extends PagerAdapter {

    private final Context context;
    private final ArrayList<Uri> uris;

    public CustomPagerAdapter(Context context, ArrayList<Uri> uris) {
        this.context = context;
        this.uris = uris;
    }

    @Override
    public int getCount() {
        return uris.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key that instantiateItem returns is the ImageView itself, so a view matches its page
        // only by identity.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setImageURI(uris.get(position));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes exactly the view that instantiateItem added for this page.
        container.removeView((View) object);
    }
}
