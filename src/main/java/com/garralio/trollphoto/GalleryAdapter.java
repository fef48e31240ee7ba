/*
 * Feeds a ViewPager with one page fragment per gallery picture in list, and tracks which listing
 * order those pictures came from. The constructor attaches itself as both the adapter and the page
 * listener of the pager. Reaching the last page asks the listener for more. A page's order change
 * is passed to the listener as an order name, and the listener then fills list through updateList
 * or empties it with resetList. saveState and loadState flatten the order and the list into a
 * Bundle.
 */
package com.garralio.trollphoto;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.LinkedList;
import java.util.List;

public class GalleryAdapter extends FragmentStatePagerAdapter implements
        ViewPager.OnPageChangeListener {

    /**
     * These are the order names sent to the server. orderInd indexes this array, and each
     * GalleryPageFragment receives that index as "orderind".
     */
    private String[] orders = { "id", "top", "pick", "bottom", "random", "check" };
    private int orderInd = 0;
    public List<GalleryFragment.GalleryPic> list;

    public interface GalleryListener {
        public void needMore();
        public void newOrder(String order);
    }

    private final FragmentManager fragMan;
    private final org.holoeverywhere.widget.ViewPager mViewPager;
    private final GalleryListener listener;
    private final Context mContext;

    public GalleryAdapter(FragmentManager fm, org.holoeverywhere.widget.ViewPager vp, GalleryListener l, Context ct) {
        super(fm);
        mViewPager = vp;
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
        listener = l;
        mContext = ct;
        fragMan = fm;
    }

    /**
     * Each picture is written under keys built from its index. For example, the second picture
     * uses l1n, l1m and l1r, and loadState reads them back by counting up to listSize.
     */
    public void saveState(Bundle icicle) {
        icicle.putInt("order", orderInd);
        if (list != null) {
            icicle.putInt("listSize", list.size());
            GalleryFragment.GalleryPic gp;
            String tag;
            for (int i=0; i < list.size(); i++) {
                tag = String.format("l%d", i);
                gp = list.get(i);
                icicle.putString(tag+"n", gp.name);
                icicle.putString(tag+"m", gp.message);
                icicle.putInt(tag+"r", gp.rating);
            }
        }
    }

    public void loadState(Bundle icicle) {
        orderInd = icicle.getInt("order");
        // Bundle.getInt returns 0 for a missing key, so a bundle without a saved list gives an
        // empty one.
        int cnt = icicle.getInt("listSize");
        list = new LinkedList<GalleryFragment.GalleryPic>();
        GalleryFragment.GalleryPic gp;
        String tag;
        for (int i=0; i < cnt; i++) {
            tag = String.format("l%d", i);
            gp = new GalleryFragment.GalleryPic();
            gp.name = icicle.getString(tag+"n");
            gp.message = icicle.getString(tag+"m");
            gp.rating = icicle.getInt(tag+"r");
            list.add(gp);
        }
        notifyDataSetChanged();
    }

    public String getOrder() {
        return orders[orderInd];
    }

    public int getOrderInd() {
        return orderInd;
    }

    public void setOrderInd(int oi) {
        orderInd = oi;
    }

    /**
     * An unknown name leaves orderInd unchanged.
     */
    public void setOrder(String ord) {
        for (int i = 0; i < orders.length; i++) {
            if (orders[i].equals(ord)) {
                orderInd = i;
                break;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only the last page triggers a request, and the listener decides whether a fetch actually
        // runs.
        if (position == list.size()-1 && listener != null) {
            listener.needMore();
        }
    }

    @Override
    public Fragment getItem(int position) {
        Bundle b = new Bundle();
        b.putString("name", list.get(position).name);
        b.putString("message", list.get(position).message);
        b.putInt("orderind", orderInd);
        b.putInt("rating", list.get(position).rating);
        GalleryPageFragment page;
        // The page reads its data from these arguments in onCreateView, while the order callback
        // is set directly on its field.
        page = (GalleryPageFragment) Fragment.instantiate(mContext, GalleryPageFragment.class.getName(), b);
        page.listener = new GalleryPageFragment.GalleryPageListener() {

            @Override
            public void changeOrder(int order) {
                if (listener != null) {
                    // The page reports an index into orders, which is turned into the name the
                    // listener compares with the current order.
                    listener.newOrder(orders[order]);
                }
            }

        };
        return page;
    }

    @Override
    public int getCount() {
        return (list != null ? list.size() : 0);
    }

    /**
     * Only items past the current size are appended, so lst must hold the same pictures in the
     * same order and then more. For example, sizes 10 and 15 add lst items 10 to 14.
     */
    public void updateList(List<GalleryFragment.GalleryPic> lst) {
        if (list == null) {
            list = new LinkedList<GalleryFragment.GalleryPic>();
        }
        for (int i = list.size(); i < lst.size(); i++) {
            list.add(lst.get(i));
        }
        notifyDataSetChanged();
    }

    public void resetList() {
        // Setting the adapter again after the clear makes the pager rebuild its pages from the
        // now-empty list.
        mViewPager.setCurrentItem(0,true);

        if (list != null) {
            list.clear();
        }
        notifyDataSetChanged();
        mViewPager.setAdapter(this);
    }

}
