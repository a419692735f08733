/*
 * Shows up to eight square thumbnails of a user's photos. Tapping one switches a supplied
 * ViewPager to that thumbnail's position and makes the supplied popup view visible. The
 * thumbnail's list position is used directly as the page index.
 */
package com.solveno.adapters;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.Log;
import com.solveno.util.Variables;
import com.solveno.util.WebImageLoaderService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailPhotoRecyclerViewAdapter extends RecyclerView.Adapter<UserDetailPhotoRecyclerViewAdapter.ViewHolder> {
    private String TAG="__Log: ";
    private View mImageHolder;
    private ViewPager mViewPager;
    private final JSONArray mValues;
    private final OnMainActivityFragmentListener mListener;
    private Activity activity;
    /**
     * Upper bound on thumbnails, applied in getItemCount.
     */
    private int MAXITEMSIZE=8;
    public UserDetailPhotoRecyclerViewAdapter(JSONArray items, OnMainActivityFragmentListener listener,View user_detail_image_viewer_popup, ViewPager image_viewer) {
        mValues = items;
        mListener = listener;
        mImageHolder=user_detail_image_viewer_popup;
        mViewPager=image_viewer;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_user_detail_single_photo, parent, false);
        // The row's context is cast to Activity and kept for the image loader calls during
        // binding.
        activity = (Activity) view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // Each thumbnail is a square one fifth of the display width, e.g. 1080 px wide gives
            // 216 x 216.
            int thumbSize=Variables.DISPLAY_WIDTH/5;
            holder.mView.setLayoutParams(new LinearLayout.LayoutParams(thumbSize,thumbSize));
            final JSONObject data=mValues.getJSONObject(position);
            holder.mItem=data;
            Log.d(TAG,"Position"+position);
                WebImageLoaderService.loadWebImage(activity, holder.mImg, Variables.CONTENT_URL + holder.mItem.getString("imagePath"));

                holder.mImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Page index equals list position, so opening the popup shows the page at
                        // the tapped thumbnail's position in the pager.
                        mViewPager.setCurrentItem(position);
                        mImageHolder.setVisibility(View.VISIBLE);
                    }
                });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Count is capped at MAXITEMSIZE, e.g. 12 photos give 8 rows and 5 photos give 5.
        int count=mValues.length();
        if(count>=MAXITEMSIZE){
            count=MAXITEMSIZE;
        }
        return count;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView mImg;
        public final LinearLayout mMore;
        public final TextView mCount;
        public String contentUrl;
        public JSONObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImg = (ImageView) view.findViewById(R.id.user_detail_single_photo_img);
            mMore = (LinearLayout) view.findViewById(R.id.user_detail_single_photo_more);
            mCount = (TextView) view.findViewById(R.id.user_detail_single_photo_count);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
