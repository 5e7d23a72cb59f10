/*
 * Toggles a popup that explains message encryption, anchored below the encrypted icon. The popup
 * and its header view are built on the first click and stored on the fragment, so later clicks
 * reuse them. Each click either dismisses a showing popup or fills in its text and shows it.
 * Tapping the popup content closes it through PopupDismissListener.
 */
package com.branezo.inky_secure.msg;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;

class ShowPopupClickListener implements View.OnClickListener {

    final MessageFragment owner;
    final LayoutInflater inflater;

    ShowPopupClickListener(MessageFragment owner, LayoutInflater inflater) {
        this.owner = owner;
        this.inflater = inflater;
    }

    @Override
    public void onClick(View v) {
        if (owner.popupWindow == null) {
            owner.headerView = inflater.inflate(R.layout.popup_header, null);
            // The null check above runs this setup only once, on the first click.
            owner.popupWindow = new PopupWindow(owner.headerView);
            owner.headerView.setOnClickListener(new PopupDismissListener(this));
            owner.popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            owner.popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            // Being focusable and outside-touchable lets a touch outside the window close the
            // popup.
            owner.popupWindow.setFocusable(true);
            owner.popupWindow.setOutsideTouchable(true);
            // On Lollipop and later the popup gets an 8-unit elevation; older versions get a
            // transparent background drawable instead.
            if (AppHelper.supportsLollipop())
                owner.popupWindow.setElevation(8.0F);
            else
                owner.popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        // A second click on the icon while the popup is showing closes it.
        if (owner.popupWindow.isShowing())
            owner.popupWindow.dismiss();
        else {
            ((TextView) owner.headerView.findViewById(R.id.headline)).setText(R.string.txt_encryptedm);
            ((TextView) owner.headerView.findViewById(R.id.txtdesc)).setText(R.string.txt_enc_m_detail);
            owner.popupWindow.showAsDropDown(owner.encryptedIcon);
        }
    }
}
