/*
 * Builds AlertDialog objects from any mix of resource IDs and ready values for the message, icon,
 * title, custom view and up to three buttons. Each createAlertDialog overload turns one or more
 * resource IDs into strings, drawables or inflated views and then passes on to another overload.
 * Every path ends at the overload taking a String message, Drawable icon and String title, which
 * is the only one that touches the builder. A zero ID counts as absent and becomes null, and null
 * parts are left off the dialog. The showSimpleDialog overloads chain the same way to a one-button
 * dialog that is shown before it is returned.
 */
package com.gartevia.customui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;

public class DialogUtils {

    public static AlertDialog createAlertDialog(Context c, String mess, int iconID,
     int titleID, View customView, 
     OnClickListener positiveBtnListener, int positiveBtnLabelID, 
     OnClickListener negativeBtnListener, int negativeBtnLabelID,
     OnClickListener neutralBtnListener, int neutralBtnLabelID
    ){
    
    
        // Resolves the icon through ResourcesCompat and the title string here, then hands off to
        // the Drawable/String overload. For example, iconID 0 with a nonzero titleID gives a
        // dialog with a title and no icon.
        return DialogUtils.createAlertDialog(c, mess, (iconID !=0)?ResourcesCompat.getDrawable(c.getResources(), iconID, null):null, (titleID !=0)?c.getString(titleID):null, 
            customView, 
            positiveBtnListener, positiveBtnLabelID, 
            negativeBtnListener, negativeBtnLabelID, 
            neutralBtnListener, neutralBtnLabelID);


    }
    public static AlertDialog createAlertDialog(Context c, int messID, int iconID,
     int titleID, View customView, 
     OnClickListener positiveBtnListener, int positiveBtnLabelID, 
     OnClickListener negativeBtnListener, int negativeBtnLabelID,
     OnClickListener neutralBtnListener, int neutralBtnLabelID
    ){

        // Only the title is resolved at this step. The message and icon IDs pass through to the
        // overload taking a String title, which resolves them.
        return  DialogUtils.createAlertDialog(c, messID, iconID, (titleID !=0)? c.getString(titleID):null, customView, 
            positiveBtnListener, positiveBtnLabelID, 
            negativeBtnListener, negativeBtnLabelID, 
             neutralBtnListener, neutralBtnLabelID
            );

    }
    public static AlertDialog createAlertDialog(Context c, String mess, Drawable icon,
     String title, View customView, 
     OnClickListener positiveBtnListener, int positiveBtnLabelID, 
     OnClickListener negativeBtnListener, int negativeBtnLabelID,
     OnClickListener neutralBtnListener, int neutralBtnLabelID
    ){
        
            AlertDialog.Builder b = new AlertDialog.Builder(c);
            // Each part is set only when it is present, so a null message, icon or title leaves
            // the builder's default.
            if (mess != null)
                b.setMessage(mess);
             if (icon != null) 
                b.setIcon(icon);
            if (title != null)
                b.setTitle(title);

            // A zero label ID leaves that button out, and its listener is then ignored even if it
            // is non-null. A nonzero label with a null listener still adds the button.
            if (positiveBtnLabelID != 0 ) 
                b.setPositiveButton(positiveBtnLabelID, positiveBtnListener);
            if (negativeBtnLabelID != 0 ) 
                b.setNegativeButton(negativeBtnLabelID, negativeBtnListener);
            if (neutralBtnLabelID != 0 ) 
                b.setNeutralButton(neutralBtnLabelID, neutralBtnListener);

            AlertDialog alertDialog = b.create();

            // The custom view is attached to the created dialog rather than to the builder, using
            // the setView variant with explicit spacing so the view gets zero padding on all four
            // sides.
            if ( customView != null ) 
                 alertDialog.setView(customView,0,0,0,0);

           return alertDialog;
    }
    public static AlertDialog createAlertDialog(Context c, int messID, int iconID,
     String title, View customView, 
     OnClickListener positiveBtnListener, int positiveBtnLabelID, 
     OnClickListener negativeBtnListener, int negativeBtnLabelID,
     OnClickListener neutralBtnListener, int neutralBtnLabelID
    ){


        // Message ID 0 becomes a null message, which the final overload skips.
        String mess = (messID !=0 ) ? c.getString(messID):null;
        return DialogUtils.createAlertDialog(c, mess, (iconID !=0)?ResourcesCompat.getDrawable(c.getResources(), iconID, null):null, title, 
            customView, 
            positiveBtnListener, positiveBtnLabelID, 
            negativeBtnListener, negativeBtnLabelID, 
            neutralBtnListener, neutralBtnLabelID);
    }

    public static AlertDialog createAlertDialog(Context c, int messID, int iconID,
     int titleID, int customViewLayoutID, 
     OnClickListener positiveBtnListener, int positiveBtnLabelID, 
     OnClickListener negativeBtnListener, int negativeBtnLabelID,
     OnClickListener neutralBtnListener, int neutralBtnLabelID
    ){
        // The layout is inflated with no parent, so the layout parameters of its root are not
        // applied. Layout ID 0 means no custom view.
        View customView = (customViewLayoutID !=0)?LayoutInflater.from(c).inflate(customViewLayoutID, null):null;

        return DialogUtils.createAlertDialog(c, messID, iconID, titleID, customView,
            positiveBtnListener, positiveBtnLabelID, 
            negativeBtnListener, negativeBtnLabelID, 
            neutralBtnListener, neutralBtnLabelID);
    }
    
    /**
     * Unlike createAlertDialog, this shows the dialog itself before returning it. The single
     * positive button is always added, and it only dismisses the dialog.
     */
    public static AlertDialog showSimpleDialog(Context c, String mess,
                                                            String title, Drawable icon, 
                                                            String btnLabel){
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        if ( mess != null ) {
            b.setMessage(mess);
        }
        if ( title != null ) {
            b.setTitle(title);
        }
        if ( icon != null ) {
            b.setIcon(icon);
        }
        b.setPositiveButton(btnLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                     dialog.dismiss();
                }
        });
        AlertDialog d = b.create();
        d.show();
        return d;

    }
    
    public static AlertDialog showSimpleDialog(Context c, String mess, String title, 
        int iconID, int btnLabelID){
       // btnLabelID has no zero check, so it has to name a real string resource. Only iconID
       // treats 0 as absent.
       return DialogUtils.showSimpleDialog(c, mess,  //message
                title,//title
                (iconID != 0)? ResourcesCompat.getDrawable(c.getResources(), iconID, null):null, 
                c.getString(btnLabelID));
    }
    public static AlertDialog showSimpleDialog(Context c, String mess, int titleID,
        int iconID, int btnLabelID){
        return showSimpleDialog(c, mess, (titleID != 0)? c.getString(titleID):null,
            iconID, btnLabelID);
    }
    /**
     * Turns the message ID into a string, with 0 giving no message. The titleID overload then
     * resolves the title, and the iconID overload resolves the icon and the button label.
     */
    public static AlertDialog showSimpleDialog(Context c, int messID, int titleID,
        int iconID, int btnLabelID){
        return showSimpleDialog(c, (messID != 0)? c.getString(messID):null, 
            titleID,
            iconID, btnLabelID);
    

    }

}
