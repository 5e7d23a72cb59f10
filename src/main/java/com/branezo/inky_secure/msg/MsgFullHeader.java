package com.branezo.inky_secure.msg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;

/**
 * Shows the full header of the message whose header was tapped, from the intent extras that
 * MessageHeaderClickListener puts. The avatar comes through the static setters, since a bitmap
 * does not travel in the intent.
 */
public class MsgFullHeader extends android.support.v7.app.AppCompatActivity {
    private static Bitmap avatarBitmap;
    private static int avatarResId;

    /**
     * A null bitmap leaves the avatar to the resource id.
     */
    public static void setAvatarBitmap(Bitmap bitmap) {
        avatarBitmap = bitmap;
    }

    public static void setAvatarResource(int resId) {
        avatarResId = resId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_full_header);

        Intent intent = getIntent();
        ImageView avatar = (ImageView) findViewById(R.id.full_header_avatar);
        if (avatarBitmap != null)
            avatar.setImageBitmap(avatarBitmap);
        else
            avatar.setImageResource(intent.getIntExtra("AvatarResId", avatarResId));

        ((TextView) findViewById(R.id.full_header_name)).setText(intent.getStringExtra("FullName"));
        ((TextView) findViewById(R.id.full_header_from)).setText(intent.getStringExtra("FromEmail"));
        ((TextView) findViewById(R.id.full_header_date)).setText(intent.getStringExtra("LongDate"));
        ((TextView) findViewById(R.id.full_header_account)).setText(intent.getStringExtra("AccountName"));
        ((TextView) findViewById(R.id.full_header_folder)).setText(intent.getStringExtra("Folder"));
        ((TextView) findViewById(R.id.full_header_subject)).setText(intent.getStringExtra("Subject"));
        ((TextView) findViewById(R.id.full_header_reply_to)).setText(intent.getStringExtra("ReplyTo"));
        ((TextView) findViewById(R.id.full_header_to)).setText(intent.getStringExtra("ToRecips"));

        // CCRecips is only sent when the message has CC recipients.
        if (intent.hasExtra("CCRecips"))
            ((TextView) findViewById(R.id.full_header_cc)).setText(intent.getStringExtra("CCRecips"));
        else
            findViewById(R.id.full_header_cc_row).setVisibility(View.GONE);

        findViewById(R.id.full_header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        InboxPage.incrementOverlayDepth();
    }

    @Override
    protected void onStop() {
        super.onStop();
        InboxPage.decrementOverlayDepth();
    }
}
