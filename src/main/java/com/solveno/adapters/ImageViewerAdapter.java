/*
 * Pages through a user's photos in a ViewPager, inflating one page per JSONArray entry, each
 * showing the image at CONTENT_URL plus imagePath. Each page offers two actions. Making the photo
 * the profile picture sends it to the server in a self-rescheduling background task, and at once
 * updates the cached user info, the database and both profile fragments. Deleting asks for
 * confirmation and, once the server reports success, tells ProfileViewFragment to remove that page
 * position. Each page is its own key object: instantiateItem returns the inflated view,
 * isViewFromObject compares by identity and destroyItem removes the view.
 */
package com.solveno.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solveno.fragments.ProfileEditFragment;
import com.solveno.fragments.ProfileViewFragment;
import com.solveno.interfaces.OnMainActivityFragmentListener;
import com.solveno.util.DB;
import com.solveno.util.IndependentBgService;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.solveno.util.WebImageLoaderService;
import com.solveno.util.WebServices;
import com.wang.avi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewerAdapter extends PagerAdapter {

    private String TAG = "__Log:";
    private Context mContext;
    private OnMainActivityFragmentListener mListener;
    private LayoutInflater mLayoutInflater;
    private ViewPager mViewPager;
    /**
     * Photo entries. Each needs imagePath and msisdn, and deletion also reads photoID.
     */
    private JSONArray data;
    private ProgressDialog progress;
    private View mImageHolder;
    private ProfileViewPhotoRecyclerViewAdapter mAdapter;

    public ImageViewerAdapter(Context context, OnMainActivityFragmentListener listener, JSONArray datas, View imageHolder, ViewPager viewPager, ProfileViewPhotoRecyclerViewAdapter adapter) {
        mContext = context;
        mListener = listener;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        data = datas;
        mImageHolder = imageHolder;
        mViewPager = viewPager;
        mAdapter = adapter;

        // The dialog title comes from app_name in com.wang.avi.R and the message from the app's
        // own R class, both resolved through mContext.
        progress = new ProgressDialog(context);
        progress.setTitle(mContext.getResources().getString(R.string.app_name));
        progress.setMessage(mContext.getResources().getString(com.solveno.addabaji.R.string.wait_loading));
        progress.setCancelable(true);
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = null;
        try {
            final JSONObject item = data.getJSONObject(position);
            itemView = mLayoutInflater.inflate(com.solveno.addabaji.R.layout.photo_viewer_layout, container, false);

            ImageView imageView = (ImageView) itemView.findViewById(com.solveno.addabaji.R.id.photo_viewer_img);
            View propic = itemView.findViewById(com.solveno.addabaji.R.id.photo_viewer_pro_pic);
            View delpic = itemView.findViewById(com.solveno.addabaji.R.id.photo_viewer_delete);
            propic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The loader is shown here and hidden again as soon as the task is handed off
                    // below, not when the server answers.
                    if (mListener != null)
                        mListener.showHideLoader(true, true);

                    // retries every 2 seconds until the server accepts the new profile image
                    IndependentBgService.startIndependentAction(mContext, new Runnable() {
                        // This field initializer runs inside the anonymous class, so it captures
                        // the runnable itself and lets the delayed retry hand the same task back
                        // to IndependentBgService.
                        Runnable runnable_again = this;

                        @Override
                        public void run() {
                            try {
                                String resp = new WebServices().setProfileImage(item.getString("msisdn"), item.getString("imagePath"));
                                // Any response other than PROFILE_IMAGE_SUCCESS schedules another
                                // attempt, with no limit on attempts. A JSONException from a
                                // missing key ends the loop without a retry.
                                if (!resp.equals("PROFILE_IMAGE_SUCCESS")) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            IndependentBgService.startIndependentAction(mContext, runnable_again);
                                        }
                                    }, 2000);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    if (mListener != null)
                        mListener.showHideLoader(false, true);

                    // The local copy is updated without waiting for the server. USER_INFO_JSON
                    // gets the new image_name and is saved in the Common table under
                    // DB_USER_INFO_KEY, and both fragments switch their picture.
                    try {
                        Variables.USER_INFO_JSON.put("image_name", item.getString("imagePath"));
                        DB.insertOrUpdate(view.getContext(), DB.Table.Common, new SimpleObject("DB_USER_INFO_KEY", Variables.USER_INFO_JSON.toString()));
                        ProfileViewFragment.changeProPic(item.getString("imagePath"));
                        ProfileEditFragment.changeProPic(item.getString("imagePath"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            delpic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Nothing is sent until the positive button is pressed; the negative button
                    // only closes the dialog.
                    new AlertDialog.Builder(mContext)
                            .setTitle(com.solveno.addabaji.R.string.delete)
                            .setMessage(com.solveno.addabaji.R.string.want_to_delete_msg)
                            .setIcon(com.solveno.addabaji.R.drawable.app_delete_icon)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    if (mListener != null)
                                        mListener.showHideLoader(true, true);

                                    // retries every 2 seconds until the server confirms the deletion
                                    IndependentBgService.startIndependentAction(mContext, new Runnable() {
                                        Runnable runnable_again = this;
                                        @Override
                                        public void run() {
                                            try {
                                                String resp = new WebServices().deleteImage(item.getString("msisdn"), item.getString("photoID"));
                                                // Retries the same way as the profile-picture path.
                                                // On success the position captured when this page
                                                // was instantiated is passed on, so it refers to the
                                                // page's index at creation time.
                                                if (!resp.equals("DELETE_IMAGE_SUCCESS")) {
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            IndependentBgService.startIndependentAction(mContext, runnable_again);
                                                        }
                                                    }, 2000);
                                                } else {
                                                    // the list is reloaded only once the photo is gone
                                                    ProfileViewFragment.deleteImageUIchange(position);
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });


                                    // Hides the loader right after the task is started, passing
                                    // false as the second argument.
                                    if (mListener != null)
                                        mListener.showHideLoader(false, false);

                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();

                }
            });
            // Loads the photo from CONTENT_URL plus imagePath into the page's image view, then
            // adds the page to the container.
            WebImageLoaderService.loadWebImage(mContext, imageView, Variables.CONTENT_URL + item.getString("imagePath"));
            container.addView(itemView);
        } catch (JSONException e) {
            e.printStackTrace();
            itemView = null;
        }
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem returned for this position, so removing it
        // reverses the addView done there.
        container.removeView((View) object);
    }
}
