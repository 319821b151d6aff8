/*
 * Builds or wraps one row of views: a RelativeLayout holding an image and a text placed to its
 * right. The id constructor creates all three views from a single id, and getCustomRelativelayout
 * then attaches the two children to the layout and returns it.
 */
package com.teltario.atd.smmitest.dataset;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.atd.smmitest.R;

public class CheckItem {

    private final int id;
    private RelativeLayout relativelayout;
    private ImageView imageView;
    private TextView textView;

    public CheckItem(RelativeLayout relativeLayout, ImageView imageView, TextView textView){
        this.relativelayout = relativeLayout;
        this.imageView = imageView;
        this.textView = textView;
        // The wrapping constructor gets no id of its own, so getId returns -1 for such items.
        this.id = -1;
    }

    public CheckItem(Context context, int id){
        this.id = id;
        RelativeLayout _relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        _relativeLayout.setLayoutParams(rlp);
        _relativeLayout.setId(id);
        this.relativelayout = _relativeLayout;

        ImageView _imageView = new ImageView(context);
        _imageView.setImageResource(R.drawable.asus_diagnostic_ic_well);
        // INVISIBLE rather than GONE keeps the icon's space in the layout, so the text stays at
        // the same offset when the icon is later shown.
        _imageView.setVisibility(View.INVISIBLE);
        // Child ids are offset from the layout id: id 5 gives image 105 and text 1005. The image
        // id must be set before the RIGHT_OF rule below, which refers to it.
        _imageView.setId(id+100);
        this.imageView = _imageView;

        TextView _textView = new TextView(context);
        _textView.setId(id+1000);
        RelativeLayout.LayoutParams tvparams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tvparams.addRule(RelativeLayout.RIGHT_OF, _imageView.getId());
        _textView.setLayoutParams(tvparams);
        this.textView = _textView;

    }

    public RelativeLayout getRelativeLayout(){return this.relativelayout;}

    /**
     * Adds both children on every call. A second call on the same instance makes Android throw
     * IllegalStateException, because the views already have a parent.
     */
    public RelativeLayout getCustomRelativelayout(){
        this.relativelayout.addView(imageView);
        this.relativelayout.addView(textView);
        return this.relativelayout;
    }

    public ImageView getImageView(){return this.imageView;}
    public TextView getTextView(){return this.textView;}
    public int getId(){return this.id;}
}
