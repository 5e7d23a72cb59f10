/*
 * Toggles an information popup anchored under the fragment's signed icon. The popup and its
 * inflated view are built on the first click and kept on the fragment, so later clicks reuse them.
 * Each click then either dismisses a showing popup, or refills its header and message text and
 * shows it.
 */
package com.branezo.inky_secure.msg;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;

class OtherPopupToggleListener implements View.OnClickListener
{
    final MessageFragment fragment;
    final LayoutInflater inflater;

    OtherPopupToggleListener(MessageFragment mf, LayoutInflater li)
    {
        fragment = mf;
        inflater = li;
    }

    @Override
    public void onClick(View v)
    {
        if(fragment.infoPopup == null)
        {
            fragment.footerView = inflater.inflate(R.layout.popup_information,null);
            fragment.infoPopup = new PopupWindow(fragment.footerView);
            // Tapping the popup's own content goes to a dismiss listener that is given this
            // toggle.
            fragment.footerView.setOnClickListener(new OtherPopupDismissListener(this));
            fragment.infoPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            fragment.infoPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable plus outside-touchable lets a touch outside the popup take focus away from
            // the screen below and reach the popup.
            fragment.infoPopup.setFocusable(true);
            fragment.infoPopup.setOutsideTouchable(true);

            // Lollipop and later get an elevation shadow, and older versions get a transparent
            // background drawable instead.
            if(AppHelper.supportsLollipop())
            {
                fragment.infoPopup.setElevation(8.0f);
            }
            else
            {
                fragment.infoPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        if(fragment.infoPopup.isShowing())
        {
            fragment.infoPopup.dismiss();
        }
        else
        {
            ((TextView)fragment.footerView.findViewById(R.id.information_header)).setText(R.string.other_email_title);
            ((TextView)fragment.footerView.findViewById(R.id.information_message)).setText(R.string.other_email_desc);
            fragment.infoPopup.showAsDropDown(fragment.signedIcon);
        }
    }
}
