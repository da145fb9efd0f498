/*
 * Builds a dialog from the custom_dialog layout with OK, KO and neutral buttons, a close image, a
 * title and an optional content view. Setters only store settings in fields. onCreate reads those
 * fields once to size the window and configure each view, so every setter must be called before
 * the dialog is first shown. Buttons without a caller-supplied listener route to onClick, which
 * ends by dismissing the dialog.
 */
package com.fenteno.androidapp.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenteno.androidapp.R;
import com.fenteno.androidapp.utils.Utils;

public class CustomDialog extends Dialog implements
        android.view.View.OnClickListener {

    public Context c;
    public Button yes;
    public Button no;
    public Button neutral;

    public View parent;
    public ImageView cancel;

    public LinearLayout layoutContent;


    public Dialog d = this;
    public int width = 0;
    public int height = 0;

    private View.OnClickListener clickListener;
    private View.OnClickListener clickKOListener;
    private View.OnClickListener clickNeutralListener;
    private View content;

    public boolean isFullScreen;

    /**
     * The value -1 means "not set" for the color and visibility fields, so onCreate leaves the
     * layout's own value in place. Colors hold resource ids, not ARGB values.
     */
    int colorYes = -1;
    int colorNo = -1;
    int colorNeutral = -1;
    String textYes;
    String textNo;
    String textNeutral;
    int visibilityNo =-1;
    int visibilityNeutral = -1;
    int visibilityCancel =-1;
    int colorParent =-1;

    public TextView title;
    private String textTitle;


    /**
     * With isFullScreen true, onCreate sizes the window to the full screen width and 95% of its
     * height.
     */
    public CustomDialog(Context context, boolean isFullScreen) {
        super(context);
        this.c = context;
        this.isFullScreen =isFullScreen;
    }
    /**
     * The size is applied only when both width and height are greater than zero; otherwise the
     * window keeps the layout's size.
     */
    public CustomDialog(Context context, int width, int height) {
        super(context);
        this.c = context;
        this.width = width;
        this.height = height;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);

        if(isFullScreen){
            // For example, a screen 2000 pixels high gives a window 1900 pixels high, because 2000
            // * 0.95 is cast to int.
            getWindow().setLayout(Utils.getAnchoPantalla(c), (int) (Utils.getAltoPantalla(c) *0.95));
        }

        // This runs after the full-screen sizing, so a positive width and height override it.
        if(width >0&& height >0){
            getWindow().setLayout(width, height);
        }

        // These lookups replace any Button passed earlier to setYes, so the views must come from
        // the inflated layout.
        yes = (Button) findViewById(R.id.btnOk);
        no = (Button) findViewById(R.id.btnKO);
        neutral = (Button) findViewById(R.id.btnNeutral);

        cancel = (ImageView) findViewById(R.id.imageExit);

        layoutContent =  (LinearLayout) findViewById(R.id.layoutContent);
        parent = findViewById(R.id.parent);

        title = (TextView)findViewById(R.id.textTitle);






        // A caller listener replaces onClick entirely for this button, so the dialog does not
        // close itself on OK.
        if(clickListener!=null){
            yes.setOnClickListener(clickListener);
        }else {
            yes.setOnClickListener(this);
        }

        if(colorYes!=-1){
            // colorYes is resolved as a color resource id through getColor.
            yes.setBackgroundColor(c.getResources().getColor(colorYes));
        }

        if(textYes!=null){
            yes.setText(textYes);
        }

        // The null check covers a layout that has no view with the parent id.
        if(colorParent!=-1 && parent!=null){
            parent.setBackgroundColor(c.getResources().getColor(colorParent));
        }






        if(colorNo!=-1){
            no.setBackgroundColor(c.getResources().getColor(colorNo));
        }
        if(textNo!=null){
            no.setText(textNo);
        }
        if(visibilityNo!=-1){
            no.setVisibility(visibilityNo);
        }
        if(clickKOListener!=null){
            no.setOnClickListener(clickKOListener);
        }else {
            no.setOnClickListener(this);
        }


        if(colorNeutral!=-1){
            neutral.setBackgroundColor(c.getResources().getColor(colorNeutral));
        }
        if(textNeutral!=null){
            neutral.setText(textNeutral);
        }
        if(visibilityNeutral!=-1){
            neutral.setVisibility(visibilityNeutral);
        }
        if(clickNeutralListener!=null){
            neutral.setOnClickListener(clickNeutralListener);
        }else {
            neutral.setOnClickListener(this);
        }




        // The close image always gets this dialog as its listener; only its visibility can be
        // configured.
        if(visibilityCancel!=-1){
            cancel.setVisibility(visibilityCancel);
        }
        cancel.setOnClickListener(this);



        // The content view is added once, when the dialog is created.
        if(content!=null){
            layoutContent.addView(content);
        }

        // The title is always set, even when setTextTitle was never called.
        title.setText(textTitle);

    }


    public void setContent(View content) {
        this.content =content;
    }

    public void setTextTitle(String textTitle) {
        this.textTitle =textTitle;
    }

    @Override
    public void onClick(View v) {
        // Only clicks on buttons without their own listener reach here. The close image calls
        // cancel() before dismissing, which lets a cancel listener run.
        switch (v.getId()) {
            case R.id.btnOk:
                if(clickListener==null){
                    dismiss();
                }
                break;

            case R.id.imageExit:
                CustomDialog.this.cancel();
                dismiss();
                break;
            default:
                break;
        }
        // Every branch reaches this call, so any click handled here closes the dialog.
        dismiss();
    }

    public Button getYes() {
        return yes;
    }

    /**
     * Assigning a button here before onCreate has no lasting effect, because onCreate replaces it
     * with the layout's button.
     */
    public void setYes(Button yes) {
        this.yes = yes;
    }



    public void setOnClickListenerOkButton(View.OnClickListener clickListener) {
        this.clickListener = clickListener;

    }
    public void setOnClickListenerKOButton(View.OnClickListener clickKOListener) {
        this.clickKOListener = clickKOListener;

    }
    public void setOnClickListenerNeutralButton(View.OnClickListener clickNeutralListener) {
        this.clickNeutralListener = clickNeutralListener;

    }

    public void setColorOkButton(int colorYes) {
        this.colorYes = colorYes;
    }
    public void setTextOkButton(String textYes) {
        this.textYes = textYes;
    }




    public void setColorKOButton(int colorNo) {
        this.colorNo = colorNo;
    }
    public void setTextKOButton(String textNo) {
        this.textNo = textNo;
    }
    /**
     * Takes a View visibility constant such as View.GONE and is applied in onCreate.
     */
    public void setKOButtonVisibility(int visibilityNo) {
        this.visibilityNo = visibilityNo;
    }



    public void setColorNeutralButton(int colorNeutral) {
        this.colorNeutral = colorNeutral;
    }
    public void setTextNeutralButton(String textNeutral) {
        this.textNeutral= textNeutral;
    }
    public void setNeutralButtonVisibility(int visibilityNeutral) {
        this.visibilityNeutral= visibilityNeutral;
    }





    public void setCancelButtonVisibility(int visibilityCancel) {
        this.visibilityCancel = visibilityCancel;
    }


    public void setColorParent(int colorParent) {
        this.colorParent = colorParent;
    }
}
