/*
 * Pages through a user's photos, one full image per page, built from a JSON array of objects with
 * "imagePath". Each page inflates the photo viewer layout and hides its profile-picture and delete
 * controls. It loads the image from CONTENT_URL plus the path, and the page view itself serves as
 * the pager's key object.
 */
package com.solveno.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solveno.addabaji.R;
import com.solveno.util.Variables;
import com.solveno.util.WebImageLoaderService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailImageViewerAdapter extends PagerAdapter {

    private String TAG="__Log:";
    private JSONArray data;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public UserDetailImageViewerAdapter(Context context, JSONArray datas) {
        this.mContext = context;
        // Inflater is fetched once here and reused for every page.
        this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data=datas;
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are keyed by their own view, so identity comparison matches a page to its view.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        try {

        JSONObject item=data.getJSONObject(position);
        View itemView = mLayoutInflater.inflate(R.layout.photo_viewer_layout, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.photo_viewer_img);
            View propic = itemView.findViewById(R.id.photo_viewer_pro_pic);
            View delpic = itemView.findViewById(R.id.photo_viewer_delete);
            propic.setVisibility(View.GONE);
            delpic.setVisibility(View.GONE);
        // The image URL is CONTENT_URL followed by the item's "imagePath".
        WebImageLoaderService.loadWebImage(mContext, imageView,Variables.CONTENT_URL+item.getString("imagePath"));
            container.addView(itemView);

        return itemView;
            } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem added, since that view is the key object.
        container.removeView((View) object);
    }
}
