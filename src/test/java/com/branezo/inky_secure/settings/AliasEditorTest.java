package com.branezo.inky_secure.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.TextView;

import com.branezo.inky_secure.AppDriver;
import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Aliases added from the settings page, then edited, reordered and removed in the alias editor; the core keeps each list. */
@RunWith(RobolectricTestRunner.class)
public class AliasEditorTest {
    private final AppDriver app = new AppDriver();

    @After
    public void stop() {
        app.shutDown();
    }

    private String addresses() throws Exception {
        JSONArray aliases = Steps.coreAccount(app, "acct-1").getJSONObject("outgoing").getJSONArray("aliases");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < aliases.length(); i++)
            b.append(i == 0 ? "" : " ").append(aliases.getJSONObject(i).getString("friendlyName")).append('<')
                    .append(aliases.getJSONObject(i).getString("address")).append('>');
        return b.toString();
    }

    private void fillAlias(String name, String email) {
        // Waits for the alias item editor, fills both fields and confirms; the caller then waits
        // for the page it returns to.
        app.runUntilFront(AliasItemEditorActivity.class, 3000);
        app.type(R.id.alias_name_editor, name);
        app.type(R.id.alias_email_editor, email);
        app.click(R.id.alias_item_confirm_button);
    }

    @Test
    public void aliasesAddedEditedReorderedAndRemoved() throws Exception {
        app.startLoggedIn();
        Steps.drawerTap(app, "Settings");
        app.tapText("alex.reed@example.org");

        app.click(R.id.add_alias);
        fillAlias("Alex at work", "alex@work.example");
        app.runUntilFront(InboxPage.class, 3000);
        // The account's own identity counts as the first alias.
        assertEquals("Alex Reed<alex@example.org> Alex at work<alex@work.example>", addresses());

        app.click(R.id.edit_aliases);
        AliasEditor editor = app.runUntilFront(AliasEditor.class, 3000);
        app.click(R.id.alias_editor_edit);
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.alias_editor_list);
        // Position 1 is the first alias, so this edits the account identity's name.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        fillAlias("Alex", "alex@example.org");
        app.runUntilFront(AliasEditor.class, 3000);
        assertEquals("Alex<alex@example.org> Alex at work<alex@work.example>", addresses());

        app.click(R.id.alias_editor_edit);
        // In edit mode the add row's button opens a new alias, which is appended last.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button).performClick();
        fillAlias("Reed family", "reeds@example.org");
        app.runUntilFront(AliasEditor.class, 3000);
        assertEquals("Alex<alex@example.org> Alex at work<alex@work.example> Reed family<reeds@example.org>", addresses());

        // a drag of the second alias onto the first, as the touch helper reports it
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(list.getItemDecorationAt(0), "mCallback");
        app.settle(200);
        assertFalse(drag.onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(0)));   // never onto the add row
        // Moving position 2 onto 1 swaps the first two aliases in the core.
        drag.onMove(list, list.findViewHolderForAdapterPosition(2), list.findViewHolderForAdapterPosition(1));
        assertEquals("Alex at work<alex@work.example> Alex<alex@example.org> Reed family<reeds@example.org>", addresses());

        app.settle(200);
        // Position 2 now holds Alex, so its delete removes that alias at once, with no editor.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.delete_button).performClick();
        assertEquals("Alex at work<alex@work.example> Reed family<reeds@example.org>", addresses());
        app.settle(200);
        // The last alias shifts to position 2, and its alias_name view shows the address.
        assertEquals("reeds@example.org", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.alias_name)).getText());
    }
}
