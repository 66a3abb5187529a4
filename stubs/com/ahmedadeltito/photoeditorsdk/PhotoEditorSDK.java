// Stand-in for PhotoEditorSDK (com.ahmedadeltito.photoeditorsdk; not served by any registry): puts text and
// image (emoji) views over the photo in parentView, lets them be dragged, dropped on the delete view to remove
// them, or (text) tapped to edit; drives the BrushDrawingView; undoes the last added view or stroke, clears
// all, and reports each change to its OnPhotoEditorSDKListener.
package com.ahmedadeltito.photoeditorsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PhotoEditorSDK implements BrushDrawingView.StrokeListener {

    /** Holds the photo and everything added over it; capture this view to get the edited photo. */
    public RelativeLayout parentView;
    private final Context context;
    private final View deleteView;
    private final BrushDrawingView brushDrawingView;
    /** Added views in order; the brush view stands once for each of its strokes. */
    private final List<View> addedViews = new ArrayList<>();
    private OnPhotoEditorSDKListener listener;

    public static class PhotoEditorSDKBuilder {
        private final Context context;
        private RelativeLayout parentView;
        private View deleteView;
        private BrushDrawingView brushDrawingView;

        public PhotoEditorSDKBuilder(Context context) {
            this.context = context;
        }

        public PhotoEditorSDKBuilder parentView(RelativeLayout parentView) {
            this.parentView = parentView;
            return this;
        }

        /** The photo itself; it is already inside parentView, over which the views are added. */
        public PhotoEditorSDKBuilder childView(ImageView childView) {
            return this;
        }

        /** Shown while a view is dragged; dropping the view on it removes the view. */
        public PhotoEditorSDKBuilder deleteView(View deleteView) {
            this.deleteView = deleteView;
            return this;
        }

        public PhotoEditorSDKBuilder brushDrawingView(BrushDrawingView brushDrawingView) {
            this.brushDrawingView = brushDrawingView;
            return this;
        }

        public PhotoEditorSDK buildPhotoEditorSDK() {
            return new PhotoEditorSDK(this);
        }
    }

    private PhotoEditorSDK(PhotoEditorSDKBuilder builder) {
        context = builder.context;
        parentView = builder.parentView;
        deleteView = builder.deleteView;
        brushDrawingView = builder.brushDrawingView;
        if (brushDrawingView != null) {
            brushDrawingView.strokeListener = this;
        }
    }

    public void setOnPhotoEditorSDKListener(OnPhotoEditorSDKListener listener) {
        this.listener = listener;
    }

    public void addImage(Bitmap image) {
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(image);
        addViewToParent(imageView, ViewType.IMAGE);
    }

    public void addText(final String text, final int colorCodeTextView) {
        final TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(colorCodeTextView);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        textView.setShadowLayer(4, 1, 1, 0x99000000);
        addViewToParent(textView, ViewType.TEXT);
    }

    private void addViewToParent(final View view, final ViewType viewType) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        parentView.addView(view, params);
        view.setOnTouchListener(new DragListener(viewType));
        addedViews.add(view);
        if (listener != null) {
            listener.onAddViewListener(viewType, addedViews.size());
        }
    }

    private void removeAddedView(View view) {
        if (addedViews.remove(view)) {
            parentView.removeView(view);
            if (listener != null) {
                listener.onRemoveViewListener(addedViews.size());
            }
        }
    }

    public void setBrushDrawingMode(boolean brushDrawingMode) {
        if (brushDrawingView != null) {
            brushDrawingView.setBrushDrawingMode(brushDrawingMode);
        }
    }

    public void setBrushColor(int color) {
        if (brushDrawingView != null) {
            brushDrawingView.setBrushColor(color);
        }
    }

    public void brushEraser() {
        if (brushDrawingView != null) {
            brushDrawingView.brushEraser();
        }
    }

    /** Takes back the last added view or brush stroke. */
    public void viewUndo() {
        if (addedViews.isEmpty()) {
            return;
        }
        View last = addedViews.remove(addedViews.size() - 1);
        if (last == brushDrawingView) {
            brushDrawingView.undoStroke();
        } else {
            parentView.removeView(last);
        }
        if (listener != null) {
            listener.onRemoveViewListener(addedViews.size());
        }
    }

    public void clearAllViews() {
        for (View view : addedViews) {
            if (view != brushDrawingView) {
                parentView.removeView(view);
            }
        }
        addedViews.clear();
        if (brushDrawingView != null) {
            brushDrawingView.clearAll();
        }
        if (listener != null) {
            listener.onRemoveViewListener(0);
        }
    }

    @Override
    public void onStrokeStart() {
        if (listener != null) {
            listener.onStartViewChangeListener(ViewType.BRUSH_DRAWING);
        }
    }

    @Override
    public void onStrokeEnd() {
        addedViews.add(brushDrawingView);
        if (listener != null) {
            listener.onAddViewListener(ViewType.BRUSH_DRAWING, addedViews.size());
            listener.onStopViewChangeListener(ViewType.BRUSH_DRAWING);
        }
    }

    /** Drags an added view; a drop on the delete view removes it, a tap on a text view hands it back for editing. */
    private class DragListener implements View.OnTouchListener {
        private final ViewType viewType;
        private float downX, downY, lastX, lastY;

        DragListener(ViewType viewType) {
            this.viewType = viewType;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            float x = event.getRawX(), y = event.getRawY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = x;
                    downY = y;
                    if (deleteView != null) {
                        deleteView.setVisibility(View.VISIBLE);
                    }
                    if (listener != null) {
                        listener.onStartViewChangeListener(viewType);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    view.setTranslationX(view.getTranslationX() + x - lastX);
                    view.setTranslationY(view.getTranslationY() + y - lastY);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (deleteView != null) {
                        deleteView.setVisibility(View.GONE);
                    }
                    int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
                    boolean tapped = Math.hypot(x - downX, y - downY) < touchSlop;
                    if (tapped && view instanceof TextView && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        TextView textView = (TextView) view;
                        removeAddedView(view);
                        if (listener != null) {
                            listener.onEditTextChangeListener(textView.getText().toString(), textView.getCurrentTextColor());
                        }
                    } else if (!tapped && isOverDeleteView(x, y)) {
                        removeAddedView(view);
                    }
                    if (listener != null) {
                        listener.onStopViewChangeListener(viewType);
                    }
                    break;
            }
            lastX = x;
            lastY = y;
            return true;
        }

        private boolean isOverDeleteView(float rawX, float rawY) {
            if (deleteView == null) {
                return false;
            }
            int[] location = new int[2];
            deleteView.getLocationOnScreen(location);
            Rect bounds = new Rect(location[0], location[1],
                    location[0] + deleteView.getWidth(), location[1] + deleteView.getHeight());
            return bounds.contains((int) rawX, (int) rawY);
        }
    }
}
