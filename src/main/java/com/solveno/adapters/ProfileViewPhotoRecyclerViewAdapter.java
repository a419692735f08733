/*
 * Shows a profile's photos as a grid of square cells, at most MAXITEMSIZE (8), and opens a
 * ViewPager viewer on the photo whose cell is tapped. getItemCount sets ADDPHOTOPOS to one past
 * the photo count, and onBindViewHolder reads it, so the count has to be taken before binding. The
 * cell at ADDPHOTOPOS - 1 is an empty slot with both images hidden. The pager gets a fresh
 * ImageViewerAdapter over the same list, with this adapter passed in, whenever a cell view is
 * created and whenever updateImageList replaces the list. removePhotoItem drops one entry and
 * sends the matching change notices.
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

import com.solveno.addabaji.R;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.GeneralFunctions;
import com.solveno.util.Log;
import com.solveno.util.Variables;
import com.solveno.util.WebImageLoaderService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileViewPhotoRecyclerViewAdapter extends RecyclerView.Adapter<ProfileViewPhotoRecyclerViewAdapter.ViewHolder> {
    private String TAG = "__Log: ";
    private JSONArray mValues;
    private final OnMainActivityFragmentListener mListener;
    private View mImageHolder;
    private ViewPager mViewPager;
    private int MAXITEMSIZE = 8;
    private int ADDPHOTOPOS = 0;
    private ProfileViewPhotoRecyclerViewAdapter mAdapter;
    private Activity activity;

    public ProfileViewPhotoRecyclerViewAdapter(JSONArray items, OnMainActivityFragmentListener listener, View profile_view_image_viewer_popup, ViewPager image_viewer) {
        // Longer lists are cut with getSubJsonArray(items, 0, MAXITEMSIZE) before being stored.
        // updateImageList does no such cut, but getItemCount still caps the grid at MAXITEMSIZE
        // cells.
        if (items.length() > MAXITEMSIZE) {
            mValues = GeneralFunctions.getSubJsonArray(items, 0, MAXITEMSIZE);
        } else {
            mValues = items;
        }
        mListener = listener;
        mImageHolder = profile_view_image_viewer_popup;
        mViewPager = image_viewer;
        mAdapter = this;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_profile_view_single_photo, parent, false);
        // Used for image loading and by updateImageList; the parent's context must be an Activity
        // or this cast throws ClassCastException.
        activity = (Activity) view.getContext();

        // Runs for every cell view created, each time replacing the pager's adapter with a new one
        // over the current mValues.
        mViewPager.setAdapter(new ImageViewerAdapter(activity, mListener, mValues, mImageHolder, mViewPager, mAdapter));

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            // Five cells fit across the display width; with DISPLAY_WIDTH 1080 each cell is 216 by
            // 216.
            int cellSize = Variables.DISPLAY_WIDTH / 5;
            holder.mView.setLayoutParams(new LinearLayout.LayoutParams(cellSize, cellSize));

            Log.d(TAG, "Position" + position);
            // With 3 photos, ADDPHOTOPOS is 4 and the count is 4, so position 3 is the empty slot.
            // With 8 photos, ADDPHOTOPOS is 9 and the count is 8, so no cell is empty.
            if (position == ADDPHOTOPOS - 1) {
                holder.mImg.setVisibility(View.GONE);
                holder.mAdd.setVisibility(View.GONE);
            } else {
                holder.mItem = mValues.getJSONObject(position);
                holder.mImg.setVisibility(View.VISIBLE);
                holder.mAdd.setVisibility(View.GONE);
                // The image address is CONTENT_URL followed by the entry's imagePath.
                WebImageLoaderService.loadWebImage(activity, holder.mImg, Variables.CONTENT_URL + holder.mItem.getString("imagePath"));
            }

            holder.mAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onProfileViewFragmentInteraction("PROFILE_VIEW_IMAGE_ADD", holder.mItem);
                    }
                }
            });

            holder.mImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onProfileViewFragmentInteraction("PROFILE_VIEW_IMAGE", holder.mItem);
                    }
                }
            });

            // position is fixed at bind time, so the viewer opens at the same index in mValues
            // that the pager adapter was built from.
            holder.frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Show Image in image viewer
                    mViewPager.setCurrentItem(position);
                    //Show image viewer
                    mImageHolder.setVisibility(View.VISIBLE);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        if (mValues == null) {
            return 0;
        } else {
            // Refreshed on every count, so onBindViewHolder sees the current empty-slot position;
            // 7 photos give ADDPHOTOPOS 8, a count of 8 and position 7 empty.
            ADDPHOTOPOS = mValues.length() + 1;
            if (mValues.length() >= MAXITEMSIZE) {
                return MAXITEMSIZE;
            } else if (ADDPHOTOPOS >= MAXITEMSIZE) {
                return MAXITEMSIZE;
            } else {
                return ADDPHOTOPOS;
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final ImageView mImg, mAdd;
        public final View frame;
        public JSONObject mItem;
        public String contentUrl;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mImg = view.findViewById(R.id.profile_view_single_photo_img);
            mAdd = view.findViewById(R.id.profile_view_single_photo_add);
            frame = view.findViewById(R.id.profile_view_single_photo_frame);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * After the removal, the range change rebinds the following rows so their click handlers pick
     * up the shifted positions. A full grid of eight photos keeps eight cells, the last now the
     * empty slot, so no cell is removed then.
     */
    public void removePhotoItem(int position) {
        int oldcount = getItemCount();
        mValues = GeneralFunctions.deleteItemAtPos(mValues, position);
        // With 3 photos shown as 4 cells, removing position 1 leaves 2 photos and 3 cells, so
        // notifyItemRemoved(1) is sent and then positions 1 and 2 are marked changed.
        if (getItemCount() < oldcount)
            notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount() - position);
    }

    public void updateImageList(JSONArray newImagesJsonList) {
        // Replaces the whole list, redraws every cell and rebuilds the pager adapter over the new
        // list, so the grid and the viewer index the same entries.
        mValues = newImagesJsonList;
        notifyDataSetChanged();
        mViewPager.setAdapter(new ImageViewerAdapter(activity, mListener, mValues, mImageHolder, mViewPager, mAdapter));
    }
}
