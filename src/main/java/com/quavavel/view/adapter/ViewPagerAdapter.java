/*
 * Supplies one page per picture and uses the page view itself as the ViewPager's key object. Pages
 * are built fresh in instantiateItem and recycled in destroyItem.
 */
package com.quavavel.view.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.quavavel.model.GetShipPicsBean;
import com.quavavel.view.ViewPagerItemView;

import java.util.ArrayList;

/**
 * Pages a ship's pictures, one ViewPagerItemView each, in its mid-size centre-cropped mode.
 */
public class ViewPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<GetShipPicsBean.Pic> pics;

    public ViewPagerAdapter(Context context, ArrayList<GetShipPicsBean.Pic> pics) {
        this.context = context;
        this.pics = pics;
    }

    @Override
    public int getCount() {
        // A null list gives no pages instead of throwing.
        return pics == null ? 0 : pics.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because instantiateItem returns the view it added.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPagerItemView itemView = new ViewPagerItemView(context, 1);
        itemView.setData(pics.get(position));
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPagerItemView itemView = (ViewPagerItemView) object;
        // The page is recycled before it is detached from the container.
        itemView.recycle();
        container.removeView(itemView);
    }
}
