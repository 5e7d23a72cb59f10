/*
 * A token input view whose tokens are SerializableAccount objects. Each is built from typed text
 * wrapped in CountedText and drawn with the contact_token_7 layout. Typed text that matches no
 * suggestion becomes a token through defaultObject. No tokens are offered for saving, because
 * getSerializableObjects returns an empty list.
 */
package com.branezo.inky_secure.msg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branezo.inky_secure.CountedText;
import com.branezo.inky_secure.R;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchTokenCompletionView extends TokenCompleteTextView<SerializableAccount> {
    LayoutInflater inflater;
    Context context;
    /**
     * Read only when a token view is inflated, so changing it leaves tokens already shown as they
     * are.
     */
    public boolean itemsEnabled;

    public SearchTokenCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    protected View getViewForObject(SerializableAccount object) {
        return inflateTokenView((SerializableAccount) object);
    }

    protected View inflateTokenView(SerializableAccount account) {
        // The parent is passed only to supply layout parameters; attachToRoot is false.
        View view = inflater.inflate(R.layout.contact_token_7, (ViewGroup) getParent(), false);
        TextView tokenTextView = (TextView) view.findViewById(R.id.token_text);
        tokenTextView.setText(account.toString());
        tokenTextView.setEnabled(itemsEnabled);
        return view;
    }

    protected SerializableAccount createToken(String text) {
        return new SerializableAccount(new CountedText(text));
    }

    @Override
    protected ArrayList<Serializable> getSerializableObjects() {
        return new ArrayList<Serializable>();
    }

    @Override
    protected SerializableAccount defaultObject(String s) {
        return createToken(s);
    }

    @Override
    protected ArrayList<SerializableAccount> convertSerializableArrayToObjectArray(ArrayList<Serializable> emails) {
        ArrayList<SerializableAccount> array = new ArrayList<SerializableAccount>();

        for (Serializable object : (ArrayList<Serializable>) emails) {
            // Each restored object is rebuilt from its toString text, so anything else it held is
            // lost.
            array.add(new SerializableAccount(new CountedText(object.toString())));
        }

        return array;
    }
}
