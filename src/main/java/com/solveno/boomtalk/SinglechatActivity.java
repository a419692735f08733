/*
 * Runs a one-to-one chat screen. The launching intent carries the contact as JSON, and that
 * contact's stored history is loaded, marked read and shown through GroupChatViewAdapter. Outgoing
 * text, stickers and camera or gallery images all go through addMessage, which appends to the
 * in-memory list the adapter draws and persists the conversation under the recipient id. It
 * returns the message object, which is then emitted as "new message" on IMSessionHandler's socket.
 * Intents that arrive while the screen is open become notifications when they belong to another
 * contact, and otherwise are appended as incoming messages. The emoji panel, sticker grid and
 * full-screen image view are shown and hidden by toggling view visibility.
 */
package com.solveno.boomtalk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.solveno.adapters.GroupChatViewAdapter;
import com.solveno.addabaji.MainActivity;
import com.solveno.addabaji.R;
import com.solveno.immanager.IMSessionHandler;
import com.solveno.interfaces.ChatActivityImageListener;
import com.solveno.util.BackgroundTasks;
import com.solveno.util.DB;
import com.solveno.util.GeneralFunctions;
import com.solveno.util.Log;
import com.solveno.util.SimpleObject;
import com.solveno.util.Variables;
import com.solveno.util.WebImageLoaderService;
import com.solveno.util.WebServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Acts as listener for both emoji fragment callbacks and, through ChatActivityImageListener, for
 * image taps reported by the chat adapter, which receives this activity in onCreate.
 */
public class SinglechatActivity extends AppCompatActivity implements EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener, ChatActivityImageListener {

    private RecyclerView recyclerView;
    ImageView send;
    private EmojiconEditText im_input_txt;
    FrameLayout frameLayout;
    ImageView attachImage;
    ImageView imo;
    /**
     * Holds "-1" until the contact's userid is read from the intent; handleIncomingActionForIntent
     * treats "-1" as no conversation open yet. It is also the key under which addMessage stores
     * history.
     */
    String receipent_id = "-1";
    String receipent_gender;
    String receipent_img;
    ImageView stickerGrey;
    RelativeLayout stickerDiv;
    ImageView backBtn;
    ImageView callBtn;
    ImageView crossImage;
    TextView callerName;
    LinearLayout msgPart;
    LinearLayout chat_toolbar;
    RelativeLayout fullScreenLayout;
    ImageView fullScreenImage;
    GridView gridView;
    RelativeLayout relativeLayout;

    private String TAG = "SinglechatActivity:";
    private GroupChatViewAdapter adapter;
    /**
     * The same JSONArray instance is given to the adapter in onCreate, and addMessage and
     * addRecievedMessage append to it in place, so the list only updates while this field is not
     * replaced after the adapter is built.
     */
    private JSONArray data = new JSONArray();
    /**
     * Parsed separately from ContactUser, so later intents that overwrite ContactUser do not
     * change the user that outgoing messages, calls and received messages are attributed to.
     */
    private JSONObject OppositeUser;
    private JSONObject ContactUser;
    /**
     * Set by takeImage to the camera output file and read back in onActivityResult when the result
     * is judged to be a camera capture.
     */
    private Uri tmpImguri;
    /**
     * Request code for the image permission; when it is granted in onRequestPermissionsResult, a
     * plain gallery pick is started instead of the chooser.
     */
    final int pickFilePermission = 80;
    /**
     * Used by both the chooser and the permission-path gallery pick, so onActivityResult handles
     * both results the same way.
     */
    int PICKFILE_RESULT_CODE = 1;
    ChatActivityImageListener imageListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "enter onCreate");
        super.onCreate(savedInstanceState);

        // Registers Prompt-Regular as Calligraphy's default font, looked up through the fontPath
        // attribute.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Prompt-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_grp_chat_test_3);
        // Starts a background refresh of the sticker list; the sticker button reads the stored
        // copy, so until this finishes it shows whatever list was saved before.
        saveAllStickersToDB(this);

        im_input_txt = (EmojiconEditText) findViewById(R.id.editText_msg);
        recyclerView = (RecyclerView) findViewById(R.id.im_recycle_view1);
        send = (ImageView) findViewById(R.id.imageView_send);
        attachImage = (ImageView) findViewById(R.id.image_atch_img);
        imo = (ImageView) findViewById(R.id.imageView_imo);
        frameLayout = (FrameLayout) findViewById(R.id.emojicons);
        msgPart = (LinearLayout) findViewById(R.id.msg_part);
        relativeLayout = (RelativeLayout) findViewById(R.id.activity_groupchat);
        gridView = (GridView) findViewById(R.id.gridview_sticker);
        stickerGrey = (ImageView) findViewById(R.id.imageView_stckr_grey);
        stickerDiv = (RelativeLayout) findViewById(R.id.sticker_div);
        backBtn = (ImageView) findViewById(R.id.btn_back);
        callBtn = (ImageView) findViewById(R.id.btn_call);
        callerName = (TextView) findViewById(R.id.caller_name);
        fullScreenImage = (ImageView) findViewById(R.id.imageview_fullscreen);
        chat_toolbar = (LinearLayout) findViewById(R.id.chat_toolbar);
        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullscreen_layout);
        crossImage = (ImageView) findViewById(R.id.imageview_cross);

        // Must run before the adapter is built, because it may replace data with the stored
        // history and the adapter is bound to whichever array data holds at that moment.
        RetrievePreviousConversation(getIntent());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The activity is passed as the ChatActivityImageListener, which routes image taps to
        // onImImageClick.
        adapter = new GroupChatViewAdapter(data, getApplicationContext(), this);
        recyclerView.setAdapter(adapter);
        ScrollToBottom();

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Send, attach, emoji and sticker actions all require both the IM-send and
                // subscription flags; back, call and close-image are not gated.
                if(Variables.CAN_IM_SEND && Variables.IS_SUBSCRIBED) {
                    attemptSend();
                }
            }
        });

        attachImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Attach, emoji and sticker taps are each logged with the recipient id before the
                // flag check, so they are recorded even when the action is blocked.
                GeneralFunctions.saveUserLog(SinglechatActivity.this, "ImageIM",receipent_id);
                if(Variables.CAN_IM_SEND && Variables.IS_SUBSCRIBED) {
                    takeImage(SinglechatActivity.this);
                }
            }
        });

        imo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralFunctions.saveUserLog(SinglechatActivity.this, "ImoIM",receipent_id);
                Log.i(TAG, "imon clicked");
                if(Variables.CAN_IM_SEND && Variables.IS_SUBSCRIBED) {
                    // Closes the sticker grid first so the emoji panel and the sticker grid never
                    // show together.
                    if(stickerDiv.getVisibility() == View.VISIBLE){
                        stickerDiv.setVisibility(View.GONE);
                    }
                    framelayoutHideorShow();
                }
            }
        });

        im_input_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Variables.CAN_IM_SEND && Variables.IS_SUBSCRIBED) {
                    // Tapping the text field closes both panels so that only the soft keyboard
                    // remains.
                    if (frameLayout.getVisibility() == View.VISIBLE) {
                        frameLayout.setVisibility(View.GONE);
                    }
                    if (stickerDiv.getVisibility() == View.VISIBLE) {
                        stickerDiv.setVisibility(View.GONE);
                    }
                }

            }
        });

        stickerGrey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralFunctions.saveUserLog(SinglechatActivity.this, "SticketIM",receipent_id);
                if(Variables.CAN_IM_SEND && Variables.IS_SUBSCRIBED) {
                    frameLayout.setVisibility(View.GONE);
                    stickerDiv.setVisibility(View.VISIBLE);
                    // Hides the soft keyboard so it does not cover the sticker grid.
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Reads the list saved by saveAllStickersToDB. Entries are separated by "|",
                    // so "a.png|b.png" gives two grid cells, and the grid adapter is only replaced
                    // when the trimmed value is non-empty.
                    String sticker = DB.retrieveKey(getApplicationContext(), DB.Table.Common, "DB_KEY_STICKERS");
                    if (!sticker.trim().equals("")) {
                        String[] stickerList = sticker.split("\\|");
                        if (stickerList.length > 0) {
                            gridView.setAdapter(new StickerAdapter(getApplicationContext(), stickerList));
                        }
                    }
                }
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callThisUser();
            }
        });

        crossImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFullscreenImage();
            }
        });

        // Puts the emoji fragment into the emojicons frame; false is passed as useSystemDefault to
        // EmojiconsFragment.newInstance.
        setEmojiconFragment(false);
    }

    /**
     * Undoes onImImageClick by restoring the toolbar, message list and input row and hiding the
     * full-screen layout.
     */
    private void hideFullscreenImage() {
        chat_toolbar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        msgPart.setVisibility(View.VISIBLE);
        fullScreenLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The network call runs as a background task; the result is kept both in Variables.STICKERS
     * and under key "DB_KEY_STICKERS" in the Common table.
     */
    private void saveAllStickersToDB(final Context context){
        BackgroundTasks.execute(new Runnable() {
            @Override
            public void run() {
                Variables.STICKERS = (new WebServices()).getStickerList();
                DB.insertOrUpdate(context, DB.Table.Common, new SimpleObject("DB_KEY_STICKERS", Variables.STICKERS));
                Log.d(TAG, "saveAllStickersToDB: "+ Variables.STICKERS);
            }
        });
    }

    /**
     * Reads the contact JSON from extra "IM_EXTRA_USERINFO", sets the recipient id and caller
     * name, then loads the stored history for that userid. A JSONException aborts the rest; if the
     * extra itself fails to parse, the recipient id stays "-1" and data stays empty.
     */
    private void RetrievePreviousConversation(Intent intent) {
        String userInfoString = intent.getStringExtra("IM_EXTRA_USERINFO");
        Log.d(TAG, "Item : " + userInfoString);
        try {

            ContactUser = new JSONObject(userInfoString);
            setReceipentId(ContactUser.getString("userid"));
            OppositeUser = new JSONObject(userInfoString);
            if(ContactUser.has("name")){
                callerName.setText(ContactUser.getString("name"));
            }

            Log.d(TAG, "conversation " + DB.retrieveKey(this, DB.Table.IMHistory, ContactUser.getString("userid")));
            String fullConversation = DB.retrieveKey(this, DB.Table.IMHistory, ContactUser.getString("userid"));
            // With no stored history, data stays the empty array created with the field.
            if (fullConversation != null && !fullConversation.equals("")) {
                data = new JSONArray(fullConversation);
                JSONObject json = new JSONObject();
                for (int i = 0; i <data.length(); i++) {
                    try {
                        json = data.getJSONObject(i);
                        // Marks every stored message read, then writes the whole array back so the
                        // stored copy matches. A single bad entry is logged and skipped without
                        // stopping the loop.
                        json.put("read_status", "read");
                        data.put(i, json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                DB.insertOrUpdate(this, DB.Table.IMHistory, new SimpleObject(ContactUser.getString("userid"), data.toString()));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "enter onNewIntent");
        super.onNewIntent(intent);
        handleIncomingActionForIntent(intent);
    }
    /**
     * Called from onNewIntent for intents delivered to this running activity. Example: with
     * receipent_id "42", an intent for userid "57" posts a notification whose payload is
     * "MAIN_ACTIVITY_IM|" plus the contact JSON. An intent for "42", or any intent while
     * receipent_id is "-1", is shown here.
     */
    private void handleIncomingActionForIntent(Intent intent){
        Log.i(TAG, "handleIncomingActionForIntent enter");
        String userInfoString = intent.getStringExtra("IM_EXTRA_USERINFO");
        Log.i(TAG, "handleIncomingActionForIntent userinfo " + userInfoString);
        try {
            ContactUser = new JSONObject(userInfoString);
            if(!receipent_id.equals("-1") && !receipent_id.equals(ContactUser.getString("userid"))){
                GeneralFunctions.showNotification(this,"IM",ContactUser.getString("message"),"","MAIN_ACTIVITY_IM|"+ContactUser.toString());
            }else{
                // Messages of type "0" are not added to the list. Other incoming messages are
                // appended in memory through addRecievedMessage, which does not write history.
                if(!"0".equals(ContactUser.getString("message_type"))) {
                     addRecievedMessage(ContactUser.getString("message"), "incoming", ContactUser.getString("message_type"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleAction(Intent intent) {
        Log.i(TAG, "handleAction enter");
        String userInfoString = intent.getStringExtra("IM_EXTRA_USERINFO");
        Log.i(TAG, "handleAction userinfo " + userInfoString);
        try {
            ContactUser = new JSONObject(userInfoString);
            receipent_gender = ContactUser.getString("gender");
            receipent_img = ContactUser.getString("image_name");
            if(receipent_id.equals("-1") || receipent_id.equals(ContactUser.getString("userid"))){
                if(!"0".equals(ContactUser.getString("message_type"))) {
                    setReceipentId(ContactUser.getString("userid"));
                }

            }else{
                GeneralFunctions.showNotification(this,"IM",ContactUser.getString("message"),"","MAIN_ACTIVITY_IM|"+ContactUser.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setReceipentId(String receipentId) {
        receipent_id = receipentId;

    }

    /**
     * Toggles the emoji panel between GONE and VISIBLE; a panel in the INVISIBLE state is left
     * unchanged.
     */
    private void framelayoutHideorShow() {

        if(frameLayout.getVisibility() == View.VISIBLE) {
            frameLayout.setVisibility(View.GONE);
        } else if(frameLayout.getVisibility() == View.GONE) {
            // Force system Keyboard hide
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            frameLayout.setVisibility(View.VISIBLE);

        }

    }

    /**
     * When Variables.IS_MAIN_ACTIVITY_VISIBLE is false, closing the chat starts MainActivity so
     * the user lands there.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "enter onDestroy");
        super.onDestroy();
        if (!Variables.IS_MAIN_ACTIVITY_VISIBLE) {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
        }
    }

    /**
     * Only request code 80 is handled. A grant starts a plain image pick with
     * PICKFILE_RESULT_CODE; a denial or an empty result array shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        Log.i(TAG, "request code " + requestCode);
        switch (requestCode) {
            case pickFilePermission:
                Log.i(TAG, "permission enetr");
                // If permission granted
                if(grantResults.length> 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, PICKFILE_RESULT_CODE);
                } else {
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Decides whether the result came from the camera or a picker app. It counts as camera when
     * data is null, when data has no URI, or when the URI text contains the intent's own text;
     * then tmpImguri is used, otherwise the returned URI. The chosen image is resized with its
     * orientation applied, Base64-encoded and sent as message type "2".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onactivityresult entered " + requestCode + " " + resultCode);
        if (requestCode == PICKFILE_RESULT_CODE) {
            if (resultCode == RESULT_OK) {
                Log.i(TAG, "onactivityresult ok");
                boolean isCamera = true;
                if (data != null) {
                    if(data.getData() == null) isCamera = true;
                    else if(data.getData().toString().contains(data.toString())) isCamera = true;
                    else isCamera = false;
                }
                Uri selectedImage = null;
                if (isCamera) selectedImage = tmpImguri;
                else {
                    selectedImage = data.getData();
                }
                Log.i(TAG, "selected image " + selectedImage);

                if (null != selectedImage) {
                    String realpath = GeneralFunctions.getRealPathFromUri(this, selectedImage);
                    int rotateImage = GeneralFunctions.getCameraPhotoOrientation(this, selectedImage, realpath);
                    Log.d(TAG, "selectedImage Orientation: " + rotateImage);
                    // realpath is reassigned to the path returned by resizeImgUri, and that
                    // resized file is what gets encoded.
                    realpath = GeneralFunctions.resizeImgUri(this, selectedImage, rotateImage);
                    Log.i(TAG, "real path " + realpath);
                    String base64image = convertImagetoByteArray(realpath);
                    // Message type "2" marks an image. The message is stored locally before the
                    // network and socket checks, so it stays in the history even when it is not
                    // emitted.
                    JSONObject imageObj = addMessage(base64image, "outgoing", "2");
                    Log.i(TAG, "image obj " + imageObj);
                    // Only a null socket or no network blocks the emit here; unlike attemptSend,
                    // connected() is not checked.
                    if(!GeneralFunctions.isNetworkConnected(this) || null == IMSessionHandler.mSocket){
                        Log.d(TAG, "No internet connection");
                    }else {
                        IMSessionHandler.mSocket.emit("new message", imageObj);
                    }
                }
            } else {
                Toast.makeText(this, "No file selected", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uses replace rather than add, so the emojicons frame holds one emoji fragment.
     */
    private void setEmojiconFragment(boolean useSystemDefault) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.emojicons, EmojiconsFragment.newInstance(useSystemDefault))
                .commit();
    }

    /**
     * Nothing happens while the socket is null or disconnected, and the typed text is kept because
     * the field is cleared only after that check. Whitespace-only input trims to empty and just
     * refocuses the field. Otherwise the text is stored as type "1" and emitted when the network
     * is up.
     */
    public void attemptSend() {
        Log.i(TAG, "attemptSend enter");
        if (null == IMSessionHandler.mSocket ||! IMSessionHandler.mSocket.connected()) {
            return;
        }
        Log.i(TAG, "socket connected");
        String message = im_input_txt.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            im_input_txt.requestFocus();
            return;
        }
        im_input_txt.setText("");
        Log.i(TAG, "current user image ");
        JSONObject obj = addMessage(message, "outgoing", "1");
        Log.i(TAG, obj.toString());

        if(!GeneralFunctions.isNetworkConnected(this)){
            Log.d(TAG, "No internet connection");
        }else {
            IMSessionHandler.mSocket.emit("new message", obj);
        }
    }

    /**
     * Builds a chooser only when GeneralFunctions.takePermissionImagePick returns true; otherwise
     * the pick continues from onRequestPermissionsResult. The camera writes to a fixed file in the
     * public Pictures directory, so each capture replaces the previous one.
     */
    public void takeImage(Context context){
        if (GeneralFunctions.takePermissionImagePick(this, pickFilePermission)) {
            Intent chooserIntent = null;
            List<Intent> intentList = new ArrayList<>();

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File output = new File(dir, "voiceaddatmp.jpg");
            tmpImguri = Uri.fromFile(output);
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent takePhotoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            takePhotoIntent.putExtra("return-data", true);
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmpImguri);

            pickIntent.putExtra("return-data", true);
            pickIntent.putExtra("output", tmpImguri);
            // Gallery targets are added first and camera targets last, so the last camera app
            // becomes the chooser's main intent. Example: two gallery apps and one camera app give
            // a list of three; the camera intent is removed as the primary and the two gallery
            // intents become EXTRA_INITIAL_INTENTS.
            intentList = addIntentsToList(context, intentList, pickIntent);
            intentList = addIntentsToList(context, intentList, takePhotoIntent);
            if (intentList.size() > 0) {
                chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), "Choose an option");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
            }
            startActivityForResult(chooserIntent, PICKFILE_RESULT_CODE);
        }
    }

    /**
     * Copies the intent once per activity that can handle it, pinning each copy to that app's
     * package. The copies are appended to the given list, which is also returned.
     */
    private List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfo) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent targetedIntent = new Intent(intent);
            targetedIntent.setPackage(packageName);
            list.add(targetedIntent);
        }
        return list;
    }

    /**
     * Decodes the file at full size, re-encodes it as JPEG at quality 50 and returns the bytes as
     * Base64 text; Base64.DEFAULT inserts line breaks into long output.
     */
    private String convertImagetoByteArray(String imgPath){
        Log.i(TAG, "convertImagetoByteArray enter " + imgPath);
        Bitmap bm = BitmapFactory.decodeFile(imgPath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 50, baos); //bm is the bitmap object
        byte[] b = baos.toByteArray();
        String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
        Log.i(TAG, "encoded image " + encodedImage);
        return encodedImage;
    }

    private void recieveMessage(){
        try {

            String fullConversation = DB.retrieveKey(this, DB.Table.IMHistory, OppositeUser.getString("userid"));
            Log.d(TAG, "conversation " + DB.retrieveKey(this, DB.Table.IMHistory, OppositeUser.getString("userid")));
            if (fullConversation != null && !fullConversation.equals("")) {
                data = new JSONArray(fullConversation);
                adapter.notifyItemInserted(data.length() - 1);
                ScrollToBottom();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the outgoing message and records it twice: appended to data for display and appended
     * to the stored history for receipent_id. Example: with three stored messages, the written
     * array holds four. On a JSONException the method returns null, and the message may already be
     * in data.
     */
    public JSONObject addMessage(String message, String type, String message_type) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("fromUser", Variables.USER_INFO_JSON);
            msg.put("toUser", OppositeUser);
            msg.put("message", message);
            msg.put("type", type);
            msg.put("message_type", message_type);
            msg.put("send_time", "" + System.currentTimeMillis());
            msg.put("read_status", "read");
            // The id is the own msisdn followed by a millisecond timestamp. It comes from a second
            // currentTimeMillis call, so it can differ by a millisecond from send_time.
            msg.put("message_id", Variables.USER_INFO_JSON.get("msisdn").toString() + System.currentTimeMillis());
            data.put(msg);
            adapter.notifyItemInserted(data.length() - 1);
            ScrollToBottom();
            // History is reread from the DB rather than serialized from data, so entries appended
            // only in memory by addRecievedMessage are not written here.
            String prevConversation = DB.retrieveKey(this, DB.Table.IMHistory, receipent_id);
            Log.i(TAG, "prev " + prevConversation);
            JSONArray array = new JSONArray();
            if (prevConversation != null && !prevConversation.equals("")) {
                array = new JSONArray(prevConversation);
            }
            array.put(msg);
            DB.insertOrUpdate(this, DB.Table.IMHistory, new SimpleObject(receipent_id, array.toString()));
        } catch (JSONException e) {
            msg = null;
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Mirrors addMessage with sender and receiver swapped and the message marked read, but without
     * message_id and without saving to history. It only updates data and the list.
     */
    public JSONObject addRecievedMessage(String message, String type, String message_type) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("fromUser", OppositeUser);
            msg.put("toUser", Variables.USER_INFO_JSON);
            msg.put("message", message);
            msg.put("type", type);
            msg.put("message_type", message_type);
            msg.put("send_time", "" + System.currentTimeMillis());
            msg.put("read_status", "read");
            data.put(msg);
            adapter.notifyItemInserted(data.length() - 1);
            ScrollToBottom();
        } catch (JSONException e) {
            msg = null;
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Targets the last index of data, so it must run after a message is appended.
     */
    private void ScrollToBottom() {
        recyclerView.scrollToPosition(data.length() - 1);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(im_input_txt, emojicon);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(im_input_txt);
    }

    /**
     * Called by the adapter on an image tap. It hides the toolbar, list and input row and shows
     * the bitmap full screen until the cross is tapped.
     */
    @Override
    public void onImImageClick(Bitmap image) {
        Log.i(TAG,"onImImageClick enter");
        chat_toolbar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        msgPart.setVisibility(View.GONE);
        fullScreenImage.setImageBitmap(image);
        fullScreenLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Grid adapter over the sticker names split from the stored "|" list. Each cell loads its
     * image from Variables.CONTENT_URL plus the name and sends that name as a sticker message when
     * tapped.
     */
    public class StickerAdapter extends BaseAdapter {
        private Context context;
        private String[] stickers;

        // constructor
        public StickerAdapter(Context c, String[] s) {
            context = c;
            stickers = s;
        }

        @Override
        public int getCount() {
            return stickers.length;
        }

        @Override
        public Object getItem(int position) {
            return stickers[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Cells are square and a fifth of the display width: with DISPLAY_WIDTH 1080, each
            // cell is 216 by 216 pixels.
            int imageW = Variables.DISPLAY_WIDTH / 5;
            imageView.setLayoutParams(new GridView.LayoutParams(imageW, imageW));    // width, height in pixels
            WebImageLoaderService.loadWebImage(getApplicationContext(), imageView, Variables.CONTENT_URL + stickers[position]);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send message with sticker to opponent
                    JSONObject stckObject = addMessage(stickers[position], "outgoing", "3");
                    // The sticker is sent as message type "3", carrying only the sticker name, and
                    // is stored before the network check.
                    if(!GeneralFunctions.isNetworkConnected(SinglechatActivity.this) || null == IMSessionHandler.mSocket){
                        Log.d(TAG, "No internet connection");
                    }else {
                        IMSessionHandler.mSocket.emit("new message", stckObject);
                    }
                }
            });

            return imageView;
        }

    }

    /**
     * Hands the call to MainActivity in a new task, passing action "MAIN_ACTIVITY_CALL_THIS_USER"
     * and the opposite user's JSON.
     */
    private void callThisUser() {
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("MAIN_ACTIVITY_ACTION", "MAIN_ACTIVITY_CALL_THIS_USER");
        i.putExtra("MAIN_ACTIVITY_EXTRA", OppositeUser.toString());
        startActivity(i);
    }
}
