/*
 * Two-button hint dialog. Every constructor inflates dia_hint and keeps its title, confirm, cancel
 * and divider views, so callers can set text and listeners before show. The inflated layout
 * becomes the content in onCreate, which runs on first show. Back presses are routed to the cancel
 * button.
 */
package com.netease.rn.versionmanage.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.rn.versionmanage.R;

public class AppDialog extends Dialog {
    /**
     * Inflated once in initLayout with no parent and attached in onCreate, so setter changes made
     * before show are kept.
     */
    LinearLayout layout;
    private TextView tv_title;
    private TextView tv_ensuere;
    private TextView tv_cancel;
    private View spanView;
    /**
     * While true, back presses go to the cancel button. When false, they are ignored.
     */
    private boolean isBack = true;
    Context context;
    public AppDialog(Context context) {
        super(context);
        this.context = context;
        initLayout();
    }
    public AppDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        initLayout();
    }
    public AppDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        initLayout();
    }
    /**
     * Called from every constructor before any setter can run, so the view fields are never null
     * when setters are used. Touches outside the dialog do not dismiss it.
     */
    private void initLayout() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout) inflater.inflate(R.layout.dia_hint, null);
        tv_title = (TextView) layout.findViewById(R.id.dia_tv_title);
        tv_ensuere = (TextView) layout.findViewById(R.id.dia_tv_ensuere);
        tv_cancel = (TextView) layout.findViewById(R.id.dia_tv_cancel);
        spanView = layout.findViewById(R.id.dia_dv);
        setCanceledOnTouchOutside(false);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
    }
    public void setDialogEnsuereListener(View.OnClickListener l, CharSequence text) {
        tv_ensuere.setOnClickListener(l);
        tv_ensuere.setText(text);
    }
    /**
     * Setting a cancel listener also reveals the cancel button and its divider, so a separate
     * setDialogCancelShow(true) call is not needed.
     */
    public void setDialogCanceListener(View.OnClickListener l, CharSequence text) {
        tv_cancel.setOnClickListener(l);
        tv_cancel.setText(text);
        setDialogCancelShow(true);
    }
    public void setDialogTitle(CharSequence title) {
        tv_title.setText(title);
        tv_title.setVisibility(View.VISIBLE);
    }
    /**
     * The divider is shown and hidden together with the cancel button.
     */
    public void setDialogCancelShow(boolean isShow) {
        if (isShow) {
            tv_cancel.setVisibility(View.VISIBLE);
            spanView.setVisibility(View.VISIBLE);
        }else{
            tv_cancel.setVisibility(View.GONE);
            spanView.setVisibility(View.GONE);
        }
    }
    @Override
    public void onBackPressed() {
        // With isBack false, this empty branch swallows the back press entirely, so the dialog
        // stays open.
        if (!isBack) {

        }else if (!tv_cancel.performClick()) {
            // Back does what the cancel button does, when it has a listener.
            super.onBackPressed();
        }
    }}
