package co.zallario.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.zallario.base.R;
import co.zallario.base.custom.CustomExecutor;
import co.zallario.base.dialogs.ImageDialog;
import co.zallario.base.main.ZallaRio;
import co.zallario.base.main.Utils;

import java.io.InputStream;
import java.net.URL;

/**
 * A list row with three slots side by side: left holds one icon, center stacks title, subtitle,
 * hint and images top to bottom, right holds one icon, text pair or toggle. Every setter returns
 * this so calls can be chained.
 */
public class SupportListItemView2 extends LinearLayout {

    // variables
    public OnClickListener click_listener;
    /**
     * Kept for creating child views; each setter builds its views from this context.
     */
    private Context context;

    // views
    private LinearLayout horizontal_layout;
    private LinearLayout left_layout;
    private LinearLayout center_layout;
    private LinearLayout right_layout;

    // constructor
    public SupportListItemView2(Context context) {
        super(context);

        // variables
        this.context = context;

        // create horizontal layout for left, center and right view
        horizontal_layout = new LinearLayout(context);
        // Holds left, center and right in that order. Row height comes from whichever slot is
        // tallest.
        horizontal_layout.setOrientation(LinearLayout.HORIZONTAL);
        horizontal_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // create left layout view
        left_layout = new LinearLayout(context);
        left_layout.setGravity(Gravity.LEFT | Gravity.TOP);
        left_layout.setOrientation(LinearLayout.HORIZONTAL);
        // Wraps its content, so the slot takes no width while empty.
        left_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // create center layout view
        center_layout = new LinearLayout(context);
        center_layout.setGravity(Gravity.LEFT | Gravity.TOP);
        center_layout.setOrientation(LinearLayout.VERTICAL);
        // Center is the only weighted child, so it fills whatever width left and right leave over.
        // The exact weight value does not matter while it stays the only one.
        center_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) {{
            weight = 100f;
        }});

        // add padding
        center_layout.setPadding(Utils.inches(0.118f), Utils.inches(0.118f), Utils.inches(0.118f), Utils.inches(0.118f));

        // create right layout view
        right_layout = new LinearLayout(context);
        right_layout.setGravity(Gravity.RIGHT | Gravity.TOP);
        right_layout.setOrientation(LinearLayout.HORIZONTAL);
        // Wraps its content like the left slot, so an empty right slot takes no space.
        right_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // add layouts to main horizontal layout
        horizontal_layout.addView(left_layout);
        horizontal_layout.addView(center_layout);
        horizontal_layout.addView(right_layout);

        // add main horizontal layout to this support item view
        addView(horizontal_layout);

    }

    // set item title
    public SupportListItemView2 setTitle(String text) {

        // create text view
        TextView tv = new TextView(context);

        // adding title text
        tv.setText(text);
        // Opaque black, written as 0xAARRGGBB.
        tv.setTextColor(0xFF000000);
        tv.setTypeface(Typeface.DEFAULT_BOLD);

        // Clears the whole center slot, including any subtitle, hint or images added earlier. Call
        // setTitle before the other center setters.
        center_layout.removeAllViews();
        center_layout.addView(tv);

        // return this item for builder pattern
        return this;
    }

    // set item subtitle
    public SupportListItemView2 setSubtitle(String text) {

        // create text view
        TextView tv = new TextView(context);

        // adding subtitle text
        tv.setText(text);

        // Appended below what is already there, so the order of calls is the display order.
        center_layout.addView(tv);

        // return this item for builder pattern
        return this;
    }

    // set item hint
    public SupportListItemView2 setHint(String text) {

        // create text view
        TextView tv = new TextView(context);

        // adding hint text
        tv.setText(text);
        // The unit is sp. Half alpha dims the hint against the subtitle.
        tv.setTextSize(12);
        tv.setAlpha(0.5f);

        center_layout.addView(tv);

        // return this item for builder pattern
        return this;
    }

    // set item body image
    public SupportListItemView2 setBodyImage(int drawable) {

        // create image view
        ImageView image_view = new ImageView(context);

        // adding padding
        image_view.setPadding(0, Utils.inches(0.118f), 0, 0);

        // set drawable
        image_view.setImageDrawable(Utils.drawableWidth(drawable, 1f));

        // set layout parameters
        image_view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Appended like the text views. Each call adds another image rather than replacing one.
        center_layout.addView(image_view);

        // return this item for builder pattern
        return this;
    }

    // set item body image loaded from an address
    public SupportListItemView2 setBodyImage2(final String address) {

        // asynctask
        new AsyncTask<String, String, Bitmap>() {

            // do in background
            @Override
            public Bitmap doInBackground(String... args) {

                // Any failure (bad URL, network error, or undecodable data making decodeStream
                // return null and getWidth throw) ends here with null.
                // open stream
                try (InputStream is = new URL(args[0]).openStream()) {

                    // decode stream
                    Bitmap image = BitmapFactory.decodeStream(is);

                    // keep the aspect ratio while scaling to a fixed height
                    double aspect_ratio = (double) image.getWidth() / image.getHeight();

                    // close stream
                    is.close();

                    // rescale images
                    int width = Utils.inches((float) (0.5 * aspect_ratio));
                    // Height is fixed and width follows the source ratio. An 800x400 image has
                    // ratio 2.0, giving width inches(1.0) and height inches(0.5).
                    int height = Utils.inches(0.5f);
                    image = Bitmap.createScaledBitmap(image, width, height, true);

                    return image;

                }
                catch (Exception e) {
                    // A null result still reaches onPostExecute, which adds an empty but clickable
                    // image view.
                    return null;
                }

            }

            // post execution
            @Override
            public void onPostExecute(Bitmap image) {

                // create image view
                ImageView image_view = new ImageView(context);

                // adding padding
                image_view.setPadding(0, Utils.inches(0.118f), 0, 0);

                // set image in image view
                image_view.setImageBitmap(image);

                // set layout parameters
                image_view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                // click listener
                image_view.setOnClickListener(new View.OnClickListener() {
                    // The dialog gets the address rather than the scaled bitmap.
                    @Override
                    public void onClick(View v) {

                        // fullscreen image dialog
                        new ImageDialog(context, address).show();

                    }
                });

                // add image view to center layout
                center_layout.addView(image_view);

                // Images arrive after the row is built, so this one is appended below whatever the
                // center held at that moment.
                image_view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.image_load));

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);

        // return this item for builder pattern
        return this;
    }

    // set item body image from an address using a caching image view
    public SupportListItemView2 setBodyImage(final String address) {

        // create image view
        CachingImageView image_view = new CachingImageView(context);

        // adding padding
        image_view.setPadding(0, Utils.inches(0.118f), 0, 0);

        // set image in image view
        image_view.setImageUrl(address);

        // set layout parameters
        image_view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // click listener
        image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // fullscreen image dialog
                new ImageDialog(context, address).show();

            }
        });

        // add image view to center layout
        center_layout.addView(image_view);

        // return this item for builder pattern
        return this;
    }

    // set item left image icon
    public SupportListItemView2 setLeftIcon(Drawable drawable, int color) {

        // return if null
        if(drawable == null) {

            // remove all views from left layout
            left_layout.removeAllViews();

            // return this item for builder pattern
            return this;
        }

        // create image view
        ImageView image_view = new ImageView(context);

        // Drawable icons use scale 0.25 with 0.125 padding; resource icons further down use 0.18
        // with 0.118.
        image_view.setImageDrawable(Utils.drawable(drawable, 0.25f, color));

        // remove all old images so there isn't more than one
        left_layout.removeAllViews();

        // adding image to left layout
        left_layout.addView(image_view);
        // No right padding here. The gap to the text comes from the center slot's own padding.
        left_layout.setPadding(Utils.inches(0.125f), Utils.inches(0.125f), 0, Utils.inches(0.125f));

        // return this item for builder pattern
        return this;
    }

    // set item left image icon
    public SupportListItemView2 setLeftIcon(Drawable drawable) {

        // return if null
        if(drawable == null) {

            // remove all views from left layout
            left_layout.removeAllViews();

            // return this item for builder pattern
            return this;
        }

        // create image view
        ImageView image_view = new ImageView(context);

        // adding image to image view
        image_view.setImageDrawable(Utils.drawable(drawable, 0.25f, 0xFFFFFFFF));

        // remove all old images so there isn't more than one
        left_layout.removeAllViews();

        // adding image to left layout
        left_layout.addView(image_view);
        // Same as the tinted overload, with the tint fixed to opaque white.
        left_layout.setPadding(Utils.inches(0.125f), Utils.inches(0.125f), 0, Utils.inches(0.125f));

        // return this item for builder pattern
        return this;
    }

    // set item left image icon
    public SupportListItemView2 setLeftIcon(int icon, int color) {

        // return if no icon
        if(icon == 0) {

            // remove all views from left layout
            left_layout.removeAllViews();

            // return this item for builder pattern
            return this;
        }

        // create image view
        ImageView image_view = new ImageView(context);

        // adding image to image view
        image_view.setImageDrawable(Utils.drawable(icon, 0.18f, color));

        // remove all old images so there isn't more than one
        left_layout.removeAllViews();

        // adding image to left layout
        left_layout.addView(image_view);
        // Resource id 0 is never a valid resource, so it is used above to mean "no icon" and
        // clears the slot.
        left_layout.setPadding(Utils.inches(0.118f), Utils.inches(0.118f), 0, Utils.inches(0.118f));

        // return this item for builder pattern
        return this;
    }

    // set item left image icon
    public SupportListItemView2 setLeftIcon(int icon) {
        // Defaults the tint to opaque white. The inner call returns this as well.
        setLeftIcon(icon, 0xFFFFFFFF);
        return this;
    }

    // set item left image icon
    public SupportListItemView2 setLeftIcon(final String address) {

        // create asynctask to fetch image
        new AsyncTask<String, String, Bitmap>() {

            // Runs on a background thread. Only onPostExecute touches the views.
            @Override
            public Bitmap doInBackground(String... args) {

                // On failure null is returned, and onPostExecute still clears the old icon and
                // puts in an empty image view.
                // open stream
                try (InputStream is = new URL(args[0]).openStream()) {

                    // decode input stream
                    Bitmap image = BitmapFactory.decodeStream(is);

                    // rescale images
                    int width = Utils.inches(0.5f);
                    int height = Utils.inches(0.5f);
                    // Forced to a square, so the source aspect ratio is not kept.
                    return Bitmap.createScaledBitmap(image, width, height, true);

                }
                catch (Exception e) {
                    return null;
                }

            }

            // The slot is replaced when the download finishes. Whichever request completes last
            // wins, even over a setLeftIcon call made after this one.
            @Override
            public void onPostExecute(Bitmap image) {

                // create image view
                ImageView image_view = new ImageView(context);

                // set image in image view
                image_view.setImageBitmap(image);

                // remove all old images so there isn't more than one
                left_layout.removeAllViews();

                // adding image to left layout
                left_layout.addView(image_view);
                left_layout.setPadding(Utils.inches(0.118f), Utils.inches(0.118f), 0, Utils.inches(0.118f));

                image_view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.image_load));

            }

        }.executeOnExecutor(CustomExecutor.getInstance(), address);

        // return this item for builder pattern
        return this;
    }

    // set item small left image icon
    public SupportListItemView2 setLeftIconSmall(final String address) {

        // create asynctask to fetch image
        new AsyncTask<String, String, Bitmap>() {

            // Same flow as setLeftIcon(String), scaled to a quarter-inch square instead.
            @Override
            public Bitmap doInBackground(String... args) {

                // open stream
                try (InputStream is = new URL(args[0]).openStream()) {

                    // decode input stream
                    Bitmap image = BitmapFactory.decodeStream(is);

                    // rescale images
                    int width = Utils.inches(0.25f);
                    int height = Utils.inches(0.25f);
                    return Bitmap.createScaledBitmap(image, width, height, true);

                }
                catch (Exception e) {
                    return null;
                }

            }

            // Replaces the left slot on completion, so a failed download also removes an existing
            // icon.
            @Override
            public void onPostExecute(Bitmap image) {

                // create image view
                ImageView image_view = new ImageView(context);

                // set image in image view
                image_view.setImageBitmap(image);

                // remove all old images so there isn't more than one
                left_layout.removeAllViews();

                // adding image to left layout
                left_layout.addView(image_view);
                left_layout.setPadding(Utils.inches(0.118f), Utils.inches(0.118f), 0, Utils.inches(0.118f));

                image_view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.image_load));

            }

        }.executeOnExecutor(CustomExecutor.getInstance(), address);

        // return this item for builder pattern
        return this;
    }

    // set item right image icon
    public SupportListItemView2 setRightIcon(int icon, int color) {

        // return if no icon
        if(icon == 0) {

            // remove all views from right layout
            right_layout.removeAllViews();

            // return this item for builder pattern
            return this;
        }

        // create image view
        ImageView image_view = new ImageView(context);

        // adding image to image view
        image_view.setImageDrawable(Utils.drawable(icon, 0.18f, color));

        // remove all old images so there isn't more than one
        right_layout.removeAllViews();

        // adding image to right layout
        right_layout.addView(image_view);
        // Mirror of the left padding: top, right and bottom only.
        right_layout.setPadding(0, Utils.inches(0.118f), Utils.inches(0.118f), Utils.inches(0.118f));

        // return this item for builder pattern
        return this;
    }

    // set item right image icon
    public SupportListItemView2 setRightIcon(int icon) {
        // Defaults the tint to opaque white.
        setRightIcon(icon, 0xFFFFFFFF);
        return this;
    }

    // set item right text
    public SupportListItemView2 setRightText(String title, String subtitle) {

        // create vertical layout
        LinearLayout linear_layout = new LinearLayout(context);
        linear_layout.setOrientation(LinearLayout.VERTICAL);
        // Both lines align to the right edge of the row.
        linear_layout.setGravity(Gravity.RIGHT);
        linear_layout.setPadding(0, Utils.inches(0.118f), Utils.inches(0.118f), Utils.inches(0.118f));

        // create text view
        TextView title_textview = new TextView(context);

        // adding title text
        title_textview.setText(title);

        // create text view
        TextView subtitle_textview = new TextView(context);

        // adding subtitle text
        subtitle_textview.setText(subtitle);
        // Size 18 sp, larger than the title's default size, so the second value stands out.
        subtitle_textview.setTextSize(18);

        // add title and subtitle text views to vertical layout
        linear_layout.addView(title_textview);
        linear_layout.addView(subtitle_textview);

        // add linear layout to right layout
        right_layout.removeAllViews();
        // The right slot holds one thing at a time. Icon, text pair and toggle replace each other.
        right_layout.addView(linear_layout);

        // return this item for builder pattern
        return this;
    }

    // set item right toggle
    public SupportListItemView2 setRightToggle(final String preference) {

        // create checkbox
        CheckBox toggle = new CheckBox(context);

        // set checked state
        toggle.setChecked(ZallaRio.getBoolean(preference));

        // add change listener
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The listener is attached after setChecked, so the initial state is not written back
            // to the preference. Each later change is stored under the same key.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // set preference
                ZallaRio.setBoolean(preference, isChecked);

            }
        });

        // remove all old views so there isn't more than one
        right_layout.removeAllViews();

        // adding to right layout
        right_layout.addView(toggle);
        right_layout.setPadding(0, Utils.inches(0.118f), Utils.inches(0.118f), Utils.inches(0.118f));

        // return this item for builder pattern
        return this;
    }

    // set item click listener
    public SupportListItemView2 setClickListener(OnClickListener click_listener) {
        // Only stored, not set as this view's own OnClickListener. SupportListView2 calls it when
        // the row is clicked.
        this.click_listener = click_listener;
        return this;
    }

}
