/*
 * Shows a list of colour ints as a RecyclerView of circular swatches and reports a tapped colour
 * to an optional listener. onBindViewHolder paints each swatch's background through applyColor.
 * Each holder's click handler looks up the colour at its current adapter position. setListener can
 * set or replace the listener at any time; until one is set, taps do nothing.
 */
package com.zenvatia.whatsfake.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvatia.whatsfake.R;

import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder> {

    private LayoutInflater inflater;
    private List<Integer> colors;
    private OnColorSelectedListener listener;

    public ColorPickerAdapter(Context context, List<Integer> colors) {
        this.inflater = LayoutInflater.from(context);
        this.colors = colors;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.color_picker_item_list, parent, false);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        applyColor(holder.colorView, colors.get(position));
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    /**
     * Builds a two-layer LayerDrawable. Layers draw in array order, so the white dot is drawn
     * first and the coloured circle on top of it. Under LayerDrawable's default nested padding,
     * the dot's 10px padding insets the circle by 10px on each side, leaving a white ring around
     * the colour. The layer bounds set here are overwritten when the LayerDrawable receives its
     * own bounds.
     */
    private void applyColor(View colorView, int color) {
        colorView.setVisibility(View.VISIBLE);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.setIntrinsicHeight(20);
        circle.setIntrinsicWidth(20);
        circle.setBounds(new Rect(0, 0, 20, 20));
        circle.getPaint().setColor(color);

        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.setIntrinsicHeight(5);
        dot.setIntrinsicWidth(5);
        dot.setBounds(new Rect(0, 0, 5, 5));
        dot.getPaint().setColor(Color.WHITE);
        dot.setPadding(10,10,10,10);

        Drawable[] layers = new Drawable[] {dot, circle};
        LayerDrawable backgroundDrawable = new LayerDrawable(layers);
        // The swatch is the view's background, so it stretches to the view's size rather than to
        // the 20px intrinsic size.
        colorView.setBackgroundDrawable(backgroundDrawable);
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {

        View colorView;

        public ColorViewHolder(View view) {
            super(view);
            colorView = view.findViewById(R.id.color_picker_view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != listener) {
                        // The position is read when the tap happens, not at bind time, so it
                        // follows moves and removals made since binding.
                        listener.onColorSelected(colors.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

}
