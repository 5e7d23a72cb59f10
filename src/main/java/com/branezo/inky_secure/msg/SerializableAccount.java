/*
 * Serializable wrapper around a CountedText whose equality, hash and string form all come from the
 * wrapped text alone.
 */
package com.branezo.inky_secure.msg;

import com.branezo.inky_secure.CountedText;

import java.io.Serializable;

public class SerializableAccount implements Serializable {
    CountedText account;

    public SerializableAccount(CountedText account) {
        super();
        this.account = account;
    }

    public CountedText getAccount() {
        return account;
    }

    @Override
    public boolean equals(Object CO) {
        boolean result = false;

        if (CO instanceof SerializableAccount) {
            SerializableAccount co = (SerializableAccount)CO;

            // Counts are ignored, so wrappers of the same text with counts 1 and 5 are equal. A
            // non-wrapper argument falls back to Object identity.
            result = co.getAccount().text.equals(account.text);
        } else {
            result = super.equals(CO);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return account.text.hashCode();
    }

    @Override
    public String toString() {
        return account.text;
    }
}
