/*
 * Runs a five-page introduction in a ViewPager, with a CirclePageIndicator showing the current
 * page. createDataInfo builds the slide list of icon, title and message resource ids, and
 * AdapterViewPager turns each entry into one inflated page view. Tapping start_now marks the first
 * run as done through Config and closes the host activity. The page-change callbacks take no
 * action.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivavan.enhancedcalls.Config;
import com.mirivex.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class ProductTourFragment extends BaseFragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener {

    private ViewPager pager;
    private PagerAdapter mAdapter;
    private CirclePageIndicator mIndicator;
    private ArrayList<InfoAdvertisting> mListInfo;

    public static final int REQUEST_CODE_PLUS_CLIENT_FRAGMENT = 100;
    public static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    public static final int REQUEST_CODE_SHARE = 101;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_tour, container, false);
        view.findViewById(R.id.start_now).setOnClickListener(this);
        pager = (ViewPager) view.findViewById(R.id.pager);
        // Must run before the adapter is built, because AdapterViewPager keeps the mListInfo
        // reference and reads it in getCount.
        createDataInfo();
        mAdapter = new AdapterViewPager(getActivity(), mListInfo);
        pager.setAdapter(mAdapter);
        pager.setOnPageChangeListener(this);

        mIndicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
        // Bound after the pager's adapter is set, since the indicator takes its page count from
        // that adapter.
        mIndicator.setViewPager(pager);
        
        return view;
    }

    /**
     * List order is page order: index 0 is the app-name slide, followed by the slides using
     * intro_01 to intro_04.
     */
    private void createDataInfo() {
        mListInfo = new ArrayList<ProductTourFragment.InfoAdvertisting>();
        mListInfo.add(new InfoAdvertisting(R.drawable.ic_rambooster_intro,
                R.string.app_name, R.string.intro_slide1_desc));
        mListInfo.add(new InfoAdvertisting(R.drawable.intro_01,
                R.string.intro_slide2_title, R.string.intro_slide2_desc));

        mListInfo.add(new InfoAdvertisting(R.drawable.intro_02,
                R.string.intro_slide3_title, R.string.intro_slide3_desc));

        mListInfo.add(new InfoAdvertisting(R.drawable.intro_03,
                R.string.intro_slide4_title, R.string.intro_slide4_desc));

        mListInfo.add(new InfoAdvertisting(R.drawable.intro_04,
                R.string.intro_slide5_title, R.string.intro_slide5_desc));

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the superclass state is saved; the current page is not stored here.
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds pages on demand, and each page's own view is the key the pager hands back to
     * destroyItem and isViewFromObject.
     */
    class AdapterViewPager extends PagerAdapter {
        private LayoutInflater mInflater;
        private ArrayList<InfoAdvertisting> mListIInfo;

        public AdapterViewPager(Context ctx, ArrayList<InfoAdvertisting> listIInfo) {
            mListIInfo = listIInfo;
            mInflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return mListIInfo.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed when the data set is
            // notified, so all pages are rebuilt instead of reused.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;

            InfoAdvertisting info = mListIInfo.get(position);
            // The first page uses its own layout and sets ic_rambooster_intro directly, which
            // matches the icon stored for index 0; later pages take the icon from their entry.
            if (position == 0) {
                view = mInflater.inflate(R.layout.item_product_tour_first_page, null);
                ImageView imgRambooster = ((ImageView) view.findViewById(R.id.icon_adver));
                imgRambooster.setImageResource(R.drawable.ic_rambooster_intro);

            } else {
                view = mInflater.inflate(R.layout.item_product_tour, null);
                ((ImageView) view.findViewById(R.id.icon_adver)).setImageResource(
                        info.iconId);
            }

            ((TextView) view.findViewById(R.id.title)).setText(info.title_id);
            ((TextView) view.findViewById(R.id.messager)).setText(info.messager_id);
            ((ViewPager) container).addView(view);

            // Returns the view itself as the page key, which isViewFromObject matches by identity
            // after it was added to the container above.
            return view;
        }

        /**
         * object is the view returned by instantiateItem, so removing it undoes that addView.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.start_now) {
            // Records through Config that the first run is over, then finishes the host activity
            // instead of only leaving this fragment.
            Config.setIsFirstRun(getActivity(), false);
            getActivity().finish();
        }
    }

    /**
     * One slide: drawable, title string and message string resource ids, all fixed at
     * construction.
     */
    class InfoAdvertisting {
        final int iconId;
        final int title_id;
        final int messager_id;

        public InfoAdvertisting(int iconId, int title_id, int messager_id) {
            this.iconId = iconId;
            this.title_id = title_id;
            this.messager_id = messager_id;
        }
    }

    /**
     * Required by ViewPager.OnPageChangeListener, and these three callbacks take no action.
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {
        
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
    }
}
