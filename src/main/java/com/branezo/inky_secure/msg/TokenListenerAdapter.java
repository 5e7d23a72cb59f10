/*
 * Status callbacks for tags in the token view. Success clears the hint and, unless the fragment is
 * read-only, adds the tag. Failure brings the hint back when no tokens remain and, unless
 * read-only, removes the tag from the pooled message and pushes the change.
 */
package com.branezo.inky_secure.msg;

import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.StatusListener;

class TokenListenerAdapter implements StatusListener {

    final MessageFragment owner;

    TokenListenerAdapter(MessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onDone() {
        // do nothing
    }

    @Override
    public void onSuccess(String tags) {
        owner.tokenView.getAutoCompleteTextView().setHint("");
        if (!owner.readOnly)
            owner.addTag(tags);
    }

    @Override
    public void onFailure(String tags) {
        // The hint returns only when the token view is empty.
        if (owner.tokenView.getTokenCount() == 0)
            owner.tokenView.getAutoCompleteTextView().setHint(R.string.txt_tagconcl);
        if (!owner.readOnly) {
            Message instance = MessagePool.getMessage(owner.messageGuid);
            // The update is pushed only when the message actually held the tag, so a failure for
            // an absent tag sends nothing.
            if (instance != null && instance.tags.contains(tags)) {
                instance.tags.remove(tags);
                owner.pushTagUpdate();
            }
        }
    }
}
