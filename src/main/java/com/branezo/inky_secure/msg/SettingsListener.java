package com.branezo.inky_secure.msg;

/**
 * Defines the interface for settings listener.
 */
public interface SettingsListener {

    /**
     * Notify that the folder limit changed.
     * @param limit the limit
     */
    public void onLimitChanged(int limit);

    /**
     * Notify that the folder basis changed.
     * @param uuid the basis uuid
     */
    public void onBasisChanged(String uuid);

    /**
     * Notify that the folder criterion changed.
     * @param uuid the criterion uuid
     */
    public void onCriterionChanged(String uuid);
}
