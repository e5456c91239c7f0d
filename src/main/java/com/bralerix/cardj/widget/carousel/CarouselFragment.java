/*
 * Shows a looping, swipeable banner with a row of indicator dots, inside a frame clipped to
 * rounded corners. updateDatas stores the banner count and bitmaps, and show() rebuilds the dots
 * and the pager adapter from them. It can be called before or after onCreateView: before, only the
 * fields are set and onCreateView runs show(); after, show() runs at once. A page listener maps
 * each adapter page to its dot. When a swipe comes to rest on a copy page, the listener jumps
 * without animation to the real banner, assuming the adapter holds count + 2 pages.
 */
package com.bralerix.cardj.widget.carousel;

import android.graphics.Bitmap;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A swiped banner. The bitmaps carry a copy of the last banner in front and of the first at the
 * end, so pages 1 to n are the real banners and the copies let it loop without a jump; a tap
 * reports the page, 1 to n.
 */
public class CarouselFragment extends Fragment {
    /**
     * Called from each page's click listener with that page's adapter position.
     */
    public interface OnCarouselClickListener {
        void onCarouselClick(int position);
    }

    private final List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Number of real banners, taken from data.length rather than from the bitmap list; it sets the
     * dot count, the modulus in onPageSelected and the target pages of the wraparound jumps.
     */
    private int count;
    /**
     * Drawable resource put on every dot; only the dots' selected state changes afterwards, so
     * this resource must look different when selected.
     */
    private int indicatorSelector;
    /**
     * Read by the outline provider each time the outline is computed, so a new value shows only
     * after the outline is invalidated, as setCornerRadius does.
     */
    private float cornerRadius;
    private OnCarouselClickListener listener;
    private ViewPager viewPager;
    private LinearLayout indicators;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // The provider reads the field, not a captured value, so setCornerRadius can change the
        // corners after the view exists.
        root.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        // Without clipping, the outline would only shape shadows; with it the pages' images are
        // cut to the rounded rectangle.
        root.setClipToOutline(true);
        viewPager = new ViewPager(inflater.getContext());
        root.addView(viewPager);
        indicators = new LinearLayout(inflater.getContext());
        // A FrameLayout stacks its children, so the dot row is drawn over the bottom centre of the
        // pager.
        root.addView(indicators, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < indicators.getChildCount(); i++) {
                    // Example with count 3: page 1 gives dot 0 and page 3 gives dot 2; the copy at
                    // page 4 gives (3 + 3) % 3 = 0 and the copy at page 0 gives (-1 + 3) % 3 = 2,
                    // so the dot already matches before the jump.
                    indicators.getChildAt(i).setSelected(i == (position - 1 + count) % count);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Standing on a copy, move to the banner it copies.
                int current = viewPager.getCurrentItem();
                // Checked only at IDLE so the swipe's animation finishes first; with count 3,
                // resting on page 0 jumps to page 3 and resting on page 4 jumps to page 1, and
                // smoothScroll false hides the move.
                if (state == ViewPager.SCROLL_STATE_IDLE && current == 0) {
                    viewPager.setCurrentItem(count, false);
                } else if (state == ViewPager.SCROLL_STATE_IDLE && current == count + 1) {
                    viewPager.setCurrentItem(1, false);
                }
            }
        });
        // Needs viewPager and indicators to exist, so it comes after both are built; if
        // updateDatas has not run yet, count is 0 and the pager gets an empty adapter.
        show();
        return root;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        // Before the view exists there is nothing to redraw; the stored radius is used when the
        // outline is first computed.
        if (getView() != null) {
            getView().invalidateOutline();
        }
    }

    /**
     * Only data.length is read from data; list must hold the count + 2 pages in looping order.
     */
    public void updateDatas(Object[] data, int indicatorSelector, List<Bitmap> list) {
        this.count = data.length;
        this.indicatorSelector = indicatorSelector;
        // The fragment's own list is refilled, so the adapter built in show() reads these entries
        // rather than the caller's list.
        bitmaps.clear();
        bitmaps.addAll(list);
        // Before onCreateView the views are null and show() would fail; onCreateView calls show()
        // itself.
        if (viewPager != null) {
            show();
        }
    }

    public void setOnClickListener(OnCarouselClickListener listener) {
        this.listener = listener;
    }

    private void show() {
        // Cleared first so repeated updates do not add dots on top of the old ones.
        indicators.removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(indicatorSelector);
            dot.setPadding(6, 6, 6, 12);
            indicators.addView(dot);
        }
        // A fresh adapter each time makes the pager discard its old pages.
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Page count comes from the bitmaps, not from count, so both must agree for the
                // jump targets to exist.
                return bitmaps.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key is its ImageView itself, as instantiateItem returns it.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setImageBitmap(bitmaps.get(position));
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Reports the adapter position, which counts the leading copy page.
                            listener.onCarouselClick(position);
                        }
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // With no banners there is no page 1 and no dot to select.
        if (count > 0) {
            viewPager.setCurrentItem(1, false);
            // The first dot is set here to match page 1 rather than waiting for the page listener.
            indicators.getChildAt(0).setSelected(true);
        }
    }
}
