/*
 * Lets the user decorate an image, loaded from a file path passed in the launching intent, with
 * text, picked images and brush strokes. It then captures the edited layout as a bitmap, scales
 * and saves it, and returns the saved name and an optional caption as the activity result.
 * onCreate wires the views, the photo editor SDK object, a one-page ViewPager holding a
 * PhotoPickerFragment, and the shared click handler. The editor calls back into the listener
 * methods as views are added or removed, which shows or hides the undo control. Pressing send
 * hides the editing controls, waits one second, reads the editor's parent view drawing cache and
 * hands it to MediaCache, whose onSaved callback sets the result and finishes.
 */
package com.zenvatia.whatsfake.utility_activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ahmedadeltito.photoeditorsdk.BrushDrawingView;
import com.zenvatia.whatsfake.R;
import com.zenvatia.whatsfake.adapters.ColorPickerAdapter;
import com.zenvatia.whatsfake.fragments.PhotoPickerFragment;
import com.zenvatia.whatsfake.util.AppUtils;
import com.zenvatia.whatsfake.util.EmojiHelper;
import com.zenvatia.whatsfake.util.MediaCache;
import com.zenvatia.whatsfake.views.CustomEditText;
import com.zenvatia.whatsfake.views.widget.SlidingUpPanelLayout;
import com.vanniktech.emoji.EmojiPopup;

import java.util.ArrayList;
import java.util.List;

public class PhotoEditorActivity extends AppCompatActivity implements OnClickListener, com.ahmedadeltito.photoeditorsdk.OnPhotoEditorSDKListener, MediaCache.BitmapSaveTask.OnSavedListener {

    private final String TAG = PhotoEditorActivity.class.getSimpleName();

    private com.ahmedadeltito.photoeditorsdk.PhotoEditorSDK photoEditor;
    private TextView doneDrawingTextView, eraseDrawingTextView;

    private TextView undoTextView;

    /**
     * Pages of the ViewPager. The page-change listener and the startup timer index this list to
     * find the grid the sliding panel should scroll, so each entry must be a PhotoPickerFragment.
     */
    private List<Fragment> fragments;

    private RecyclerView colorPickerRecyclerView;
    private RelativeLayout parentImageLayout;

    /**
     * Colour of the text being added. It is set when the text popup opens, replaced by the popup's
     * colour picker, and read when Done is pressed.
     */
    private int textColor = Color.WHITE;
    private SlidingUpPanelLayout slidingLayout;

    private View topShadow;
    private RelativeLayout topParentLayout;
    private View bottomShadow;
    private RelativeLayout bottomParentLayout;
    private FloatingActionButton sendButton;
    private CustomEditText captionEditText;
    private ImageButton emojiButton;
    private ViewGroup rootView;
    private EmojiPopup emojiPopup;
    private View progressView;
    /**
     * Built once in onCreate and shared by the drawing-mode colour picker and the text popup's
     * colour picker.
     */
    private ArrayList<Integer> colorList;
    /**
     * Stays null unless the SUB_DIR extra is present, and is passed unchanged to the save call.
     */
    private String subDirectory;

    /**
     * Defaults to MEDIA and is overridden by the IMAGE_TYPE extra, which must hold a
     * MediaCache.MediaType because of the cast in onCreate.
     */
    private MediaCache.MediaType imageType = MediaCache.MediaType.MEDIA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);

        // Stays null when the SELECTED_IMAGE_PATH extra is missing.
        String selectedImagePath = null;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                selectedImagePath = extras.getString("SELECTED_IMAGE_PATH");
            }
            if(intent.hasExtra("SUB_DIR")) {
                subDirectory = intent.getStringExtra("SUB_DIR");
            }
            if(intent.hasExtra("IMAGE_TYPE")) {
                imageType = (MediaCache.MediaType) intent.getSerializableExtra("IMAGE_TYPE");
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1; // 1 original size, 2 half and so on...
        Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath, options);

        BrushDrawingView brushDrawingView = findViewById(R.id.drawing_view);

        colorPickerRecyclerView = findViewById(R.id.drawing_view_color_picker_recycler_view);
        parentImageLayout = findViewById(R.id.parent_image_rl);
        RelativeLayout delImgRelativeLayout = findViewById(R.id.delete_rl);

        doneDrawingTextView = findViewById(R.id.done_drawing_tv);
        eraseDrawingTextView = findViewById(R.id.erase_drawing_tv);

        ImageView imagePhotoEditImageView = findViewById(R.id.photo_edit_iv);
        slidingLayout = findViewById(R.id.sliding_layout);
        topShadow = findViewById(R.id.top_shadow);
        topParentLayout = findViewById(R.id.top_parent_rl);
        bottomShadow = findViewById(R.id.bottom_shadow);
        bottomParentLayout = findViewById(R.id.bottom_parent_rl);

        undoTextView = findViewById(R.id.tvUndo);
        sendButton = findViewById(R.id.fabSend);
        captionEditText = findViewById(R.id.etCaption);
        progressView = findViewById(R.id.progress);
        rootView = findViewById(R.id.parent);
        emojiButton = findViewById(R.id.ibEmojiButton);

        ViewPager viewPager = findViewById(R.id.image_emoji_view_pager);
        imagePhotoEditImageView.setImageBitmap(bitmap);

        fragments = new ArrayList<>();
        PhotoPickerFragment fragment = new PhotoPickerFragment();
        fragments.add(fragment);

        viewPager.setAdapter(new EmojiPagerAdapter(getSupportFragmentManager(), fragments));
        viewPager.setOffscreenPageLimit(5);

        // The SDK is given the image container, the base image view, a delete drop zone and the
        // brush view. saveEditedImage later re-centres parentImageLayout and captures
        // photoEditor.parentView.
        photoEditor = new com.ahmedadeltito.photoeditorsdk.PhotoEditorSDK.PhotoEditorSDKBuilder(this)
                .parentView(parentImageLayout)
                .childView(imagePhotoEditImageView)
                .deleteView(delImgRelativeLayout)
                .brushDrawingView(brushDrawingView)
                .buildPhotoEditorSDK();

        // The activity is the editor's callback target. The on...Listener overrides further down are
        // those callbacks.
        photoEditor.setOnPhotoEditorSDKListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Points the sliding panel at the grid of the selected page, so drags inside that
                // grid scroll it instead of moving the panel.
                slidingLayout.setScrollableView(((PhotoPickerFragment) fragments.get(position)).photoGrid);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        findViewById(R.id.ibBack).setOnClickListener(this);
        findViewById(R.id.ibAddText).setOnClickListener(this);
        findViewById(R.id.ibAddEmogi).setOnClickListener(this);
        findViewById(R.id.ibClearAll).setOnClickListener(this);
        findViewById(R.id.ibPencil).setOnClickListener(this);
        sendButton.setOnClickListener(this);
        undoTextView.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        doneDrawingTextView.setOnClickListener(this);
        eraseDrawingTextView.setOnClickListener(this);

        emojiPopup = EmojiPopup.Builder.fromRootView(rootView).build(captionEditText);

        colorList = new ArrayList<>();

        colorList.add(getResources().getColor(R.color.black));
        colorList.add(getResources().getColor(R.color.blue_color_picker));
        colorList.add(getResources().getColor(R.color.brown_color_picker));
        colorList.add(getResources().getColor(R.color.green_color_picker));
        colorList.add(getResources().getColor(R.color.orange_color_picker));
        colorList.add(getResources().getColor(R.color.red_color_picker));
        colorList.add(getResources().getColor(R.color.red_orange_color_picker));
        colorList.add(getResources().getColor(R.color.sky_blue_color_picker));
        colorList.add(getResources().getColor(R.color.violet_color_picker));
        colorList.add(getResources().getColor(R.color.white));
        colorList.add(getResources().getColor(R.color.yellow_color_picker));
        colorList.add(getResources().getColor(R.color.yellow_green_color_picker));

        // onPageSelected does not fire for the initial page, so the first grid is registered here.
        // The 500 ms delay lets the pager create the fragment's view after onCreate returns,
        // before photoGrid is read.
        new CountDownTimer(500, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                slidingLayout.setScrollableView(((PhotoPickerFragment) fragments.get(0)).photoGrid);
            }
        }.start();
    }

    /**
     * Rejects null, the literal string "null", and blank text. For example, "  " gives false and
     * "hi" gives true.
     */
    private boolean isValidText(String text) {
        return text != null && !text.equals("null") && !text.trim().equals("");
    }

    /**
     * Public entry point that adds a bitmap as an editor overlay and then collapses the picker
     * panel. The null check covers a call made before onCreate has found the panel.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        photoEditor.addImage(bitmap);
        if(slidingLayout != null) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    private void addText(String text, int colorCodeTextView) {
        photoEditor.addText(text, colorCodeTextView);
    }

    private void clearAll() {
        photoEditor.clearAllViews();
    }

    private void undo() {
        photoEditor.viewUndo();
    }

    private void eraseDrawing() {
        photoEditor.brushEraser();
    }

    /**
     * Serves both new text, from the add-text button with "" and white, and editing existing text
     * through onEditTextChangeListener. Blank text leaves the field empty.
     */
    private void showAddTextPopup(String text, int colorCodeTextView) {
        textColor = colorCodeTextView;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent because the view becomes the PopupWindow's content rather than
        // part of the activity layout.
        @SuppressLint("InflateParams") View addTextPopupWindowRootView = inflater.inflate(R.layout.add_text_popup_window, null);
        final EditText addTextEditText = addTextPopupWindowRootView.findViewById(R.id.add_text_edit_text);
        TextView addTextDoneTextView = addTextPopupWindowRootView.findViewById(R.id.add_text_done_tv);
        RecyclerView addTextColorPickerRecyclerView = addTextPopupWindowRootView.findViewById(R.id.add_text_color_picker_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(PhotoEditorActivity.this, LinearLayoutManager.HORIZONTAL, false);
        addTextColorPickerRecyclerView.setLayoutManager(layoutManager);
        addTextColorPickerRecyclerView.setHasFixedSize(true);
        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(PhotoEditorActivity.this, colorList);
        colorPickerAdapter.setListener(new ColorPickerAdapter.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int colorCode) {
                addTextEditText.setTextColor(colorCode);
                textColor = colorCode;
            }
        });
        addTextColorPickerRecyclerView.setAdapter(colorPickerAdapter);

        if(isValidText(text)) {
            addTextEditText.setText(text);
            // White is mapped to the R.color.white resource, and every other colour is applied as
            // given.
            addTextEditText.setTextColor(textColor == Color.WHITE ? getResources().getColor(R.color.white) : textColor);
        }

        final PopupWindow pop = new PopupWindow(PhotoEditorActivity.this);
        pop.setContentView(addTextPopupWindowRootView);
        pop.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        pop.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // The popup must be focusable so its EditText can receive keyboard input.
        pop.setFocusable(true);
        pop.setBackgroundDrawable(null);
        pop.showAtLocation(addTextPopupWindowRootView, Gravity.TOP, 0, 0);

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open for the text field. The Done handler hides it again.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        addTextDoneTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the typed text with textColor, which holds either the colour the popup
                // opened with or the last colour picked.
                addText(addTextEditText.getText().toString(), textColor);
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                pop.dismiss();
            }
        });
    }

    /**
     * Hides or shows all controls around the image together. Drawing mode and the save path use
     * it.
     */
    private void setEditingViewsVisibility(int visibility) {
        topShadow.setVisibility(visibility);
        topParentLayout.setVisibility(visibility);
        bottomShadow.setVisibility(visibility);
        bottomParentLayout.setVisibility(visibility);
        sendButton.setVisibility(visibility);
        captionEditText.setVisibility(visibility);
        emojiButton.setVisibility(visibility);
    }

    /**
     * Turning drawing mode on swaps the normal controls for the brush colour picker and the Done
     * and Erase controls. A fresh picker adapter is attached each time, and its choices go to the
     * brush colour. Turning it off restores the normal controls.
     */
    private void setDrawingMode(boolean enabled) {
        photoEditor.setBrushDrawingMode(enabled);
        if (enabled) {
            setEditingViewsVisibility(View.GONE);
            colorPickerRecyclerView.setVisibility(View.VISIBLE);
            doneDrawingTextView.setVisibility(View.VISIBLE);
            eraseDrawingTextView.setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(PhotoEditorActivity.this, LinearLayoutManager.HORIZONTAL, false);
            colorPickerRecyclerView.setLayoutManager(layoutManager);
            colorPickerRecyclerView.setHasFixedSize(true);
            ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(PhotoEditorActivity.this, colorList);
            colorPickerAdapter.setListener(new ColorPickerAdapter.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    photoEditor.setBrushColor(color);
                }
            });
            colorPickerRecyclerView.setAdapter(colorPickerAdapter);
        } else {
            setEditingViewsVisibility(View.VISIBLE);
            colorPickerRecyclerView.setVisibility(View.GONE);
            doneDrawingTextView.setVisibility(View.GONE);
            eraseDrawingTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The image container is switched to wrap-content and centred, and the progress view is shown.
     * The one-second timer lets that layout take effect before the drawing cache is read. If
     * photoEditor.parentView is null, nothing is saved and the activity stays open with the
     * progress visible.
     */
    private void saveEditedImage() {
        setEditingViewsVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // RelativeLayout.TRUE switches CENTER_IN_PARENT on.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        parentImageLayout.setLayoutParams(layoutParams);
        progressView.setVisibility(View.VISIBLE);
        new CountDownTimer(1000,500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (photoEditor.parentView != null) {
                    photoEditor.parentView.setDrawingCacheEnabled(true);
                    processAndSave(photoEditor.parentView.getDrawingCache());
                }
            }
        }.start();
    }

    /**
     * Scales the captured bitmap with a limit of 1024 and saves it at quality 70 under
     * subDirectory and imageType. This activity is the save listener, so onSaved follows.
     */
    private void processAndSave(Bitmap bitmap) {
        Bitmap scaledImage = MediaCache.scaleBitmap(bitmap, 1024);
        MediaCache.getInstance().saveBitmapQuality(scaledImage, subDirectory,imageType, 70,this);
    }

    @Override
    public void onClick(View v) {
        // The emoji popup closes with the keyboard, so its button keeps the keyboard open.
        if(v.getId() != R.id.ibClearAll && v.getId() != R.id.tvUndo && v.getId() != R.id.ibEmojiButton) {
            AppUtils.hideKeyboard(this, captionEditText);
        }
        // One branch for each registered control. ibBack goes through onBackPressed, so it also
        // collapses an expanded panel first.
        if (v.getId() == R.id.ibBack) {
            onBackPressed();

        } else if (v.getId() == R.id.ibAddEmogi) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else if (v.getId() == R.id.ibAddText) {
            showAddTextPopup("", Color.WHITE);
        } else if (v.getId() == R.id.ibPencil) {
            setDrawingMode(true);
        } else if (v.getId() == R.id.done_drawing_tv) {
            setDrawingMode(false);
        } else if (v.getId() == R.id.ibClearAll) {
            clearAll();
        } else if (v.getId() == R.id.tvUndo) {
            undo();
        } else if (v.getId() == R.id.erase_drawing_tv) {
            eraseDrawing();
        } else if (v.getId() == R.id.fabSend) {
           saveEditedImage();
        } else if (v.getId() == R.id.ibEmojiButton) {
            EmojiHelper.toggleEmojiPopup(this, emojiPopup, rootView, captionEditText);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press collapses an expanded picker panel, and only a press while it is
        // not expanded leaves the activity.
        if (slidingLayout != null && slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onEditTextChangeListener(String text, int colorCode) {
        showAddTextPopup(text, colorCode);
    }

    @Override
    public void onAddViewListener(com.ahmedadeltito.photoeditorsdk.ViewType viewType, int numberOfAddedViews) {
        // Undo becomes visible once the editor reports at least one added view. The switch below
        // only logs the view type.
        if(numberOfAddedViews > 0) {
            undoTextView.setVisibility(View.VISIBLE);
        }
        switch (viewType) {
            case BRUSH_DRAWING:
                Log.i("BRUSH_DRAWING", "onAddViewListener");
                break;
            case EMOJI:
                Log.i("EMOJI", "onAddViewListener");
                break;
            case IMAGE:
                Log.i("IMAGE", "onAddViewListener");
                break;
            case TEXT:
                Log.i("TEXT", "onAddViewListener");
                break;

        }
    }

    @Override
    public void onRemoveViewListener(int numberOfAddedViews) {
        Log.i("PhotoEditorActivity", "onRemoveViewListener");
        // Undo is hidden again when the count drops to 0, so it shows only while added views
        // exist.
        if ( numberOfAddedViews == 0 ){
            undoTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartViewChangeListener(com.ahmedadeltito.photoeditorsdk.ViewType viewType) {
        switch (viewType) {
            case BRUSH_DRAWING:
                Log.i("BRUSH_DRAWING", "onStartViewChangeListener");
                break;
            case EMOJI:
                Log.i("EMOJI", "onStartViewChangeListener");
                break;
            case IMAGE:
                Log.i("IMAGE", "onStartViewChangeListener");
                break;
            case TEXT:
                Log.i("TEXT", "onStartViewChangeListener");
                break;

        }
    }

    @Override
    public void onStopViewChangeListener(com.ahmedadeltito.photoeditorsdk.ViewType viewType) {
        switch (viewType) {
            case BRUSH_DRAWING:
                Log.i("BRUSH_DRAWING", "onStopViewChangeListener");
                break;
            case EMOJI:
                Log.i("EMOJI", "onStopViewChangeListener");
                break;
            case IMAGE:
                Log.i("IMAGE", "onStopViewChangeListener");
                break;
            case TEXT:
                Log.i("TEXT", "onStopViewChangeListener");
                break;
        }
    }

    @Override
    public void onSaved(final String imageName) {
        // A null name marks a failed save and gives RESULT_CANCELED, but the extras are still
        // attached. The caption is added only when it is not empty.
        final boolean isSaved = imageName != null;
        final Intent data = new Intent();
        data.putExtra("IMAGE_NAME", imageName);
        // This is MediaPickerActivity.MediaType, a different enum from the MediaCache.MediaType
        // read from IMAGE_TYPE in onCreate.
        data.putExtra("IMAGE_TYPE", MediaPickerActivity.MediaType.IMAGE);
        if(!TextUtils.isEmpty(captionEditText.getText())) {
            data.putExtra("IMAGE_CAPTION", captionEditText.getText().toString());
        }
        // Posted to the main thread so the view change and finish run there, whichever thread
        // delivers the save callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.setVisibility(View.GONE);
                setResult(isSaved ? RESULT_OK : RESULT_CANCELED, data);
                finish();
            }
        });
    }

    /**
     * Holds the same list instance as the activity's fragments field, so pager positions match the
     * indices the page listener and startup timer use. A null list yields zero pages.
     */
    private class EmojiPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        EmojiPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments == null ? null : fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments != null ? fragments.size() : 0;
        }
    }

}
