/*
 * Builds the check-in composer: a message box beside a photo thumbnail, a tinted footer with
 * camera, video and location buttons and a remaining-character caption, and a horizontal progress
 * bar. State is shared through statics: the last constructed tile, its random view ID that
 * GPSQualityView uses to place itself below the tile, and the ImageCapture fields that decide
 * which send action the location button starts. The draft message is saved to the
 * "checkin.message" preference on every edit and restored on construction. Sending works only
 * while "gps.ready" is true, a flag that enableCheckins and disableCheckins switch.
 */
package co.zallario.base.views;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.zallario.base.R;
import co.zallario.base.actions.SendCheckin;
import co.zallario.base.actions.SendPhotoCheckin;
import co.zallario.base.actions.SendVideoCheckin;
import co.zallario.base.activities.CameraActivity;
import co.zallario.base.activities.Main;
import co.zallario.base.activities.VideoActivity;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.main.Utils;
import co.zallario.base.models.ImageCapture;

public class CheckinTileView extends LinearLayout {

    // the instance
    private static CheckinTileView tile;

    // tile id
    public static int ID;

    // progress
    private LinearLayout progress;
    private LinearLayout progress_container;
    private boolean ready = false;

    // the elements
    private EditText message;
    private ImageView photo;
    private ImageView video;
    public ImageView location;
    private ProgressBar bar;

    /**
     * The context is used only when no tile exists yet. Every later call returns the stored tile,
     * whatever context is passed.
     */
    public static CheckinTileView getTile(final Context context) {
        if (tile == null) {
            tile = new CheckinTileView(context);
        }
        return tile;
    }

    // constructor does stylize
    public CheckinTileView(final Context context) {
        super(context);
        // id, orientation
        setId((int) Math.round(Math.random() * 1000.0f));
        setOrientation(LinearLayout.VERTICAL);
        // width, height, margins
        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        setPadding(Utils.inches(0.175f), Utils.inches(0.175f), Utils.inches(0.175f), 0);
        ID = getId();

        // setup the message
        LinearLayout message_layout = new LinearLayout(context);
        message_layout.setOrientation(LinearLayout.HORIZONTAL);
        message_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));

        this.message = new EditText(context);
        this.message.setHint("Describe what you are working on");
        this.message.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        this.message.setLines(3);
        this.message.setBackgroundColor(Color.WHITE);
        this.message.setGravity(Gravity.TOP | Gravity.LEFT);
        // The box is half an inch high with weight 0.25, and it shares the row with the
        // half-inch-square thumbnail added after it.
        this.message.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.inches(0.5f), 0.25f));

        // This restores the draft saved by the text watcher. The value is set before the watcher
        // is attached, so restoring it neither rewrites the preference nor updates the caption.
        if (!ZallaRio.getPreference("checkin.message").equalsIgnoreCase("")) {
            this.message.setText(ZallaRio.getPreference("checkin.message"));
        }

        // This local thumbnail view shadows the photo field. The field is the camera button
        // created further down.
        ImageView photo = new ImageView(context);
        photo.setBackgroundColor(Color.WHITE);
        photo.setLayoutParams(new LinearLayout.LayoutParams(Utils.inches(0.5f), Utils.inches(0.5f)));
        if (ImageCapture.SENDING_BITMAP_THUMBNAIL != null) {
            photo.setImageBitmap(ImageCapture.SENDING_BITMAP_THUMBNAIL);
        }
        // The thumbnail view is published through ImageCapture. Here it only shows a thumbnail
        // that already exists at construction.
        ImageCapture.THUMBNAIL_IMAGE_VIEW = photo;

        message_layout.addView(this.message);
        message_layout.addView(photo);

        // footer setup
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        layout.setBackgroundColor(getResources().getColor(R.color.TINT));

        // photo button
        this.photo = new ImageView(context);
        // The fixed ID 555 lets the video button's RIGHT_OF rule refer to this button.
        this.photo.setId(555);
        this.photo.setImageDrawable(Utils.drawable(R.drawable.ic_camera_alt_white_48pt_2x));
        // The anonymous LayoutParams subclass with setup() adds rules inline and returns itself,
        // so the params can be built in a single expression.
        this.photo.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) {
            public RelativeLayout.LayoutParams setup() {
                addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                return this;
            }
        }.setup());
        this.photo.setPadding(Utils.inches(0.05f), Utils.inches(0.05f), Utils.inches(0.05f), Utils.inches(0.05f));
        this.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The chooser always offers the gallery. The "New Photo" entry is added only when
                // a rear-facing camera exists.
                final SupportListView2 list = new SupportListView2(context);
                final AlertDialog dlg = new AlertDialog.Builder(context).setView(list).create();

                list.addItem(new SupportListItemView2(context).setTitle("Select a photo").setSubtitle("From the gallery").setLeftIcon(R.drawable.ic_photo_library_white_48pt_2x, CheckinTileView.this.getResources().getColor(R.color.TINT)).setRightIcon(R.drawable.dot_go).setClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        Intent i = new Intent(Intent.ACTION_PICK);
                        i.setType("image/*");
                        // Started on Main, so the picked image comes back to Main's activity with
                        // request code SELECT_PHOTO, not to this view.
                        Main.getInstance().startActivityForResult(i, ImageCapture.SELECT_PHOTO);
                    }
                }));

                if (ZallaRio.hasRearFacingCamera()) {
                    list.addItem(new SupportListItemView2(context).setTitle("New Photo").setSubtitle("Capture a new photo").setLeftIcon(R.drawable.ic_photo_camera_white_48pt_2x, CheckinTileView.this.getResources().getColor(R.color.TINT)).setRightIcon(R.drawable.dot_go).setClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dlg.dismiss();
                            // The loading dialog is shown before CameraActivity starts, so the
                            // user gets feedback while the camera opens.
                            Main.getInstance().loading_dialog.show("Opening Camera", "Please Wait");
                            Intent i = new Intent(context, CameraActivity.class);
                            context.startActivity(i);
                        }
                    }));
                }

                dlg.show();

            }
        });

     // create button layout
        final LinearLayout buttonlayout = new LinearLayout(context);
        // The button row gets a random ID so the caption can be placed RIGHT_OF it.
        buttonlayout.setId((int) Math.round(Math.random() * 1000.0f));

        // video button
        video = new ImageView(context);
        video.setId((int) Math.round(Math.random() * 1000.0f));
        video.setImageDrawable(Utils.drawable(R.drawable.ic_videocam_white_48pt_2x));
        video.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) {
            public RelativeLayout.LayoutParams setup() {
                addRule(RelativeLayout.RIGHT_OF, CheckinTileView.this.photo.getId());
                return this;
            }
        }.setup());
        video.setPadding(Utils.inches(0.05f), Utils.inches(0.05f), Utils.inches(0.05f), Utils.inches(0.05f));
        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without audio permission the tap only asks for it, with request code
                // PERMISSION_AUDIO. The user has to tap again once it is granted.
                if (ActivityCompat.checkSelfPermission(Main.getInstance(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Main.getInstance(), new String[]{Manifest.permission.RECORD_AUDIO}, Main.PERMISSION_AUDIO);
                } else {
                    Main.getInstance().loading_dialog.show("Opening Camera", "Please Wait");
                    Intent i = new Intent(context, VideoActivity.class);
                    context.startActivity(i);
                }
            }
        });

        // character description
        final TextView caption = new TextView(context);
        caption.setGravity(Gravity.CENTER);
        caption.setTextColor(Color.WHITE);
        // This initial text does not count a restored draft. The count updates only once the
        // watcher sees an edit.
        caption.setText("500 chars remaining");
        caption.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) {
            public RelativeLayout.LayoutParams setup() {
                addRule(RelativeLayout.RIGHT_OF, buttonlayout.getId());
                addRule(RelativeLayout.CENTER_VERTICAL);
                return this;
            }
        }.setup());

        location = new ImageView(context);
        // The fixed ID 556 identifies the location button, which is aligned to the right edge of
        // the footer.
        location.setId(556);
        location.setImageDrawable(Utils.drawable(R.drawable.ic_location_on_white_48pt_2x));
        location.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) {
            public RelativeLayout.LayoutParams setup() {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                return this;
            }
        }.setup());
        location.setPadding(Utils.inches(0.05f), Utils.inches(0.05f), Utils.inches(0.05f), Utils.inches(0.05f));
        // The location button is the send action. Its checks run in order: GPS readiness, then
        // message length, then the media type decides which action is used.
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ZallaRio.getBoolean("gps.ready", false) == false) {
                    Toast.makeText(context, "No location services available", Toast.LENGTH_LONG).show();
                    return;
                }
                // The box has no length filter, so more than 500 characters can be typed. The send
                // is refused here instead, and this limit matches the caption's count.
                if (message.getText().length() > 500) {
                    Toast.makeText(context, "Please shorten your check-in message", Toast.LENGTH_SHORT).show();
                    return;
                }
                // With no pending bitmap, a text-only check-in is sent. With a bitmap, HAS_VIDEO
                // picks the video upload over the photo upload.
                if (ImageCapture.SENDING_BITMAP == null) {
                    SendCheckin checkin = new SendCheckin(view.getContext());
                    // Concatenating with "" turns the Editable into a String that is separate from
                    // the live text.
                    checkin.message = message.getText() + "";
                    checkin.start();
                } else {
                    if (ImageCapture.HAS_VIDEO) {
                        SendVideoCheckin checkin = new SendVideoCheckin(view.getContext());
                        checkin.message = message.getText() + "";
                        checkin.start();
                    } else {
                        SendPhotoCheckin checkin = new SendPhotoCheckin(view.getContext());
                        checkin.message = message.getText() + "";
                        checkin.start();
                    }
                }
            }
        });

        // add the elements
        addView(message_layout);
        addView(layout);
        buttonlayout.addView(this.photo);
        buttonlayout.addView(video);

        // disable video without a rear camera or recording support
        if (!ZallaRio.hasRearFacingCamera() || !ZallaRio.getBoolean("video.canrecord")) {
            video.setAlpha(0.5f);
            video.setOnClickListener(null);
        }
        layout.addView(buttonlayout);
        layout.addView(caption);
        layout.addView(location);

        // add text changed handler
        this.message.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // For example, 480 characters gives "20 chars remaining". At 500 or more the text
                // below replaces the count, so 520 never shows "-20".
                caption.setText((500 - s.length()) + " chars remaining");
                if (500 - s.length() < 1) {
                    caption.setText("No chars remaining");
                }
                // Every keystroke saves the draft, so it survives the tile being rebuilt.
                ZallaRio.setPreference("checkin.message", s + "");
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // INVISIBLE rather than GONE keeps the bar's space, so showing it later does not shift the
        // layout.
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setVisibility(View.INVISIBLE);
        bar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // add progress bar
        addView(bar);

        // instance
        tile = this;

    }

    /**
     * The location button is only made opaque here. Sending is really gated by "gps.ready", which
     * its click handler reads.
     */
    public void enableCheckins() {
        location.setAlpha(1.0f);
        ZallaRio.setBoolean("gps.ready", true);
    }

    public void disableCheckins() {
        location.setAlpha(0.5f);
        ZallaRio.setBoolean("gps.ready", false);
    }

    /**
     * The photo field here is the camera button, not the thumbnail. Disabling also removes it from
     * the layout with GONE. The video button is left as it is.
     */
    public void disableCheckinButton(boolean disable) {
        location.setEnabled(!disable);
        location.setClickable(!disable);
        photo.setEnabled(!disable);
        photo.setClickable(!disable);
        if (disable) {
            photo.setAlpha(0.5f);
            photo.setVisibility(GONE);
        } else {
            photo.setAlpha(1.0f);
            photo.setVisibility(VISIBLE);
        }
    }

    // show progress
    public void showProgress() {
        // This shows the bar and resets it to 0 of 100 so the next setProgress call animates from
        // empty.
        bar.setVisibility(View.VISIBLE);
        bar.setMax(100);
        bar.setProgress(0);
    }

    public void hideProgress() {
        bar.setVisibility(View.INVISIBLE);
        bar.setMax(100);
        bar.setProgress(0);
    }

    /**
     * The ratio is scaled to 0..100 and animated over 500 ms from the current value. For example,
     * 250 of 1000 gives 25. A total of 0 makes the ratio NaN or infinite, and the int cast turns
     * NaN into 0.
     */
    public void setProgress(long current, long total) {
        float ratio = ((float)current) / ((float)total);
        ObjectAnimator animation = ObjectAnimator.ofInt(bar, "progress", (int) (ratio * 100.0f));
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.start();
    }

    /**
     * Clearing the text fires the watcher, which already stores "". The explicit setPreference
     * makes the cleared draft explicit.
     */
    public void clearMessageAndPhoto() {
        ImageCapture.recycleBitmaps();
        message.setText("");
        ZallaRio.setPreference("checkin.message", "");
    }

}
