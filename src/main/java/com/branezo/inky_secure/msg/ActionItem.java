/*
 * One entry of the action list: the MessageAction it stands for, plus the icon resource and label
 * that ActionAdapter shows in its row.
 */
package com.branezo.inky_secure.msg;

public class ActionItem
{
    public MessageAction action;
    final MessageActionActivity activity;

    public ActionItem(final MessageActionActivity aActivity, MessageAction aAction,
            int aIconRes, String aLabel)
    {
        activity = aActivity;
        label = aLabel;
        iconRes = aIconRes;
        action = aAction;
    }

    public int iconRes;
    public String label;

}
