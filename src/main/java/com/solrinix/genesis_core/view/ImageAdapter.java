/*
 * Builds each page on demand. instantiateItem creates a fresh ImageView, adds it to the pager and
 * returns that same view as the page's key. This is why isViewFromObject compares by identity and
 * destroyItem can remove the object directly. Views are never recycled between pages.
 */
package com.solrinix.genesis_core.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.solrinix.genesis_core.control.Utils;

import java.util.List;

/**
 * A ViewPager page per image address; each page loads its image with Utils.DisplayImage.
 */
public class ImageAdapter extends PagerAdapter
{
    private final Context context;
    private final List<String> urls;

    public ImageAdapter(Context context, List<String> urls)
    {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public int getCount()
    {
        // A null list gives an empty pager instead of failing.
        return urls == null ? 0 : urls.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
    {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The view is already added to the container when the image is requested; position must
        // lie in 0..getCount()-1.
        Utils.DisplayImage(context, urls.get(position), image);
        return image;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
    {
        container.removeView((View) object);
    }
}
