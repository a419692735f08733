/*
 * Shows a chat conversation from a JSON array of messages. Each message's "message_type" selects a
 * text, photo or sticker row layout, and its "type" ("incoming" or "outgoing") places the bubble
 * left or right. getItemViewType feeds onCreateViewHolder, and onBindViewHolder fills whichever
 * views the inflated layout contains, since one ViewHolder class serves every layout and its
 * setters skip absent views. The "message" field goes to the text, photo and sticker setters
 * alike, so it is plain text, Base64 image data or a path under Variables.CONTENT_URL depending on
 * the layout. Tapping a photo hands its decoded Bitmap to the ChatActivityImageListener.
 */
package com.solveno.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.solveno.addabaji.R;
import com.solveno.customview.CircleImageView;
import com.solveno.interfaces.ChatActivityImageListener;
import com.solveno.util.Log;
import com.solveno.util.Variables;
import com.solveno.util.WebImageLoaderService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatViewAdapter extends RecyclerView.Adapter<GroupChatViewAdapter.ViewHolder> {
    /**
     * Must not be null, as getItemCount calls length() on it without a check.
     */
    private final JSONArray mValues;
    Context context;
    String TAG = "GroupChatViewAdapter";
    boolean isImageFitToScreen;
    String receipentGender;
    String receipentImg;
    ChatActivityImageListener imageListener;

    public GroupChatViewAdapter(JSONArray items, Context context, ChatActivityImageListener mImageListener) {
        mValues = items;
        this.context = context;
        imageListener = mImageListener;
    }

    /**
     * Keeps only the first non-null value and ignores later calls; a null argument leaves the
     * field open for a later call.
     */
    public void setReceipentGender(String receipent_gender) {
        if(receipentGender == null)
            receipentGender = receipent_gender;
    }

    /**
     * Same rule as setReceipentGender: the first non-null value wins.
     */
    public void setReceipentImg(String receipent_img) {
        if(receipentImg == null)
            receipentImg = receipent_img;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "onCreateViewHolder " + viewType);
        // A viewType outside 0..3 (-1 when "message_type" is missing) gets the text layout, which
        // types 0 and 1 share; 2 is a photo and 3 is a sticker.
        int layout = R.layout.grp_single_item;
        // view type comes from the item's "message_type" field
        switch (viewType) {
            case 0:
                layout = R.layout.grp_single_item;
                break;
            case 1:
                layout = R.layout.grp_single_item;
                break;
            case 2:
                layout = R.layout.grp_single_img_item;
                break;
            case 3:
                layout = R.layout.grp_single_sticker_item;
                break;
        }
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Log.i(TAG, "onBindViewHolder enter");
        try {
            JSONObject data = mValues.getJSONObject(position);
            // For a "type" other than "incoming" or "outgoing" the opposite user stays empty, so
            // the image_name lookup below throws; the text and photo setters still run, but the
            // sticker step is skipped.
            JSONObject opposite = new JSONObject();
            String type = data.getString("type");
            if(type.equals("incoming")){
                opposite = data.getJSONObject("fromUser");
                holder.incoming();
            }else if(type.equals("outgoing")){
                opposite = data.getJSONObject("toUser");
                holder.outgoing();
            }
            Log.i("GroupChatViewAdapter ", opposite.toString());
            // The setters run in this order inside one try, so the first failure (a missing key,
            // bad Base64 or a null view) ends the bind and the remaining steps are not applied;
            // the exception is dropped without a log.
            holder.setMessage(data.getString("message"));
            holder.setPhotoMessage(data.getString("message"));
            holder.setProfileImage(opposite.getString("image_name"), opposite.getString("gender"));
            holder.setStickerMessage(data.getString("message"));


        } catch (Exception e) {
        }


    }

    @Override
    public int getItemCount() {
        Log.i(TAG, "getItemCount enter");
        return mValues.length();
    }

    @Override
    public int getItemViewType(int position) {
        Log.i(TAG, "getItemViewType enter " + position);
        int viewType = -1;
        try {
            // Example: a "message_type" of "2" parses to 2 and gets the photo layout.
            viewType = Integer.parseInt(mValues.getJSONObject(position).getString("message_type"));
        }catch (JSONException e){
            e.printStackTrace();
        }
        return viewType;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        View view;

        /**
         * findViewById yields null for an id missing from the inflated layout, and the setters'
         * null checks rely on that. imageView is used unchecked in incoming, outgoing and
         * setProfileImage, and left, right and layout whenever messageview exists, so those
         * layouts must contain them.
         */
        CircleImageView imageView;
        EmojiconTextView messageview;
        ImageView left, right;
        LinearLayout layout, imageMessagLayout;
        ImageView photoMessageView, stickerMessageView;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            imageView = (CircleImageView) view.findViewById(R.id.grp_img);
            messageview = (EmojiconTextView) view.findViewById(R.id.grp_msg);

            left = (ImageView) view.findViewById(R.id.image_left);
            right = (ImageView) view.findViewById(R.id.image_right);
            layout = (LinearLayout) view.findViewById(R.id.message_part);
            photoMessageView = (ImageView) view.findViewById(R.id.imageView_left);
            imageMessagLayout = (LinearLayout) view.findViewById(R.id.img_msg_layout);

            stickerMessageView = (ImageView) view.findViewById(R.id.imageView_sticker);
        }

        public void setMessage(String message) {
            if (null == messageview) return;
            messageview.setText(message);
        }

        public void setPhotoMessage(String photo) {
            Log.i(TAG, "setPhotoMessage enter");
            if (null == photoMessageView) {

            }
            else {
                Log.i(TAG, "setPhotoMessage not null");
                // The whole message is treated as Base64 image bytes; if they don't form an image,
                // decodeByteArray returns null and the view is cleared.
                byte[] decodedString = Base64.decode(photo, Base64.DEFAULT);
                final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                Log.i(TAG, "bit map set");

                photoMessageView.setImageBitmap(bitmap);

                // The listener captures this bind's bitmap and each rebind replaces it, so a
                // recycled row opens its current photo.
                photoMessageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (GroupChatViewAdapter.this.imageListener != null) {
                            imageListener.onImImageClick(bitmap);
                        }
                    }
                });
            }


        }

        public void setStickerMessage(String photoUrl) {
            Log.i(TAG, "setStickerMessage enter");
            if (null == stickerMessageView) {

            }
            else {
                Log.i(TAG, "setStickerMessage not null");
                // The sticker is a square half the display width, e.g. 540 by 540 when
                // Variables.DISPLAY_WIDTH is 1080, replacing any size set in the layout.
                int widthHeight = Variables.DISPLAY_WIDTH/2;
                stickerMessageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams (widthHeight, widthHeight);

                stickerMessageView.setLayoutParams(layoutParams);
                WebImageLoaderService.loadWebImage(GroupChatViewAdapter.this.context, stickerMessageView, Variables.CONTENT_URL+photoUrl);
            }
        }

        public void setProfileImage(String imagePath, String gender) {
            Log.i(TAG, "setProfileImage enter " + imagePath +" " + gender);
            // An empty path or a JSON null (read back as "null") falls back to a default picture:
            // gender code "2" gets the female one and anything else the male one.
            if (!imagePath.equals("null") && !imagePath.equals("")) {
                Log.i(TAG, "profile image not null");
                WebImageLoaderService.loadWebImage(GroupChatViewAdapter.this.context, imageView, Variables.CONTENT_URL + imagePath);
            } else {
                Log.i(TAG, "profile image null");
                if (gender.equals("2")) {

                    imageView.setImageResource(R.drawable.female_default);

                } else {

                    imageView.setImageResource(R.drawable.male_default);
                }
            }
        }

        /**
         * Hides the avatar but keeps its space (INVISIBLE, not GONE), aligns image messages right,
         * shows the right-hand tail and pads the bubble by 30 pixels on the left. Incoming sets
         * the same properties, so a holder recycled from the other direction carries nothing over.
         */
        public void outgoing() {
            imageView.setVisibility(View.INVISIBLE);
            if (null != imageMessagLayout)
                imageMessagLayout.setGravity(Gravity.RIGHT);

            if (null == messageview) {

            }
            else {
                left.setVisibility(View.INVISIBLE);
                right.setVisibility(View.VISIBLE);
                messageview.setBackground(ContextCompat.getDrawable(GroupChatViewAdapter.this.context, R.drawable.app_chat_round_outgoing));
                layout.setPadding(30, 0, 0, 0);
            }
        }

        /**
         * Mirror of outgoing: the avatar is shown, image messages are aligned left, and the
         * left-hand tail, the incoming bubble and 30 pixels of right padding are used.
         */
        public void incoming() {
            imageView.setVisibility(View.VISIBLE);
            if(null != imageMessagLayout)
                imageMessagLayout.setGravity(Gravity.LEFT);
            if(null == messageview) {

            }
            else {
                left.setVisibility(View.VISIBLE);
                right.setVisibility(View.INVISIBLE);
                messageview.setBackground(ContextCompat.getDrawable(GroupChatViewAdapter.this.context, R.drawable.app_chat_round));
                layout.setPadding(0, 0, 30, 0);
            }
        }
    }
}
