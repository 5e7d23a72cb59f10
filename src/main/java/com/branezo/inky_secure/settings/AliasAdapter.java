/*
 * Lists the aliases of an account's secondary identity in a RecyclerView, with an add row at
 * adapter position 0, so alias i sits at position i + 1. setEditable switches between read-only
 * and edit mode and rebinds every row. Each holder reports its clicks back to this adapter through
 * AliasListener. Deletes and reorders change the alias list in place and send
 * SEND_ALIAS_LIST_UPDATE for account.accountName. Add and edit start AliasItemEditorActivity for a
 * result that goes to the activity under aliasEditorRequest.
 */
package com.branezo.inky_secure.settings;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branezo.inky_secure.InkyInterfaceService;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.AliasAddressInfo;

import java.util.Collections;

public class AliasAdapter extends RecyclerView.Adapter implements
        AliasListener
{
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "AliasAdapter";

    private static final int viewTypeAlias = 0;
    private static final int viewTypeAdd = 1;

    private com.branezo.inky_secure.FolderManager account;
    private Activity activity;

    /**
     * Starts as false, so rows are read-only until setEditable(true) is called.
     */
    private boolean editable;

    private int aliasColor;
    private int addColor;
    private DragStartListener dragListener;

    public AliasAdapter(final Activity activity, final com.branezo.inky_secure.FolderManager account)
    {
        this.account = account;
        this.activity = activity;
        this.addColor = activity.getResources().getColor(R.color.IndicatorText);
        this.aliasColor = activity.getResources().getColor(R.color.SlateBlue);
    }

    @Override
    public int getItemCount()
    {
        // One extra row for the add row, so an empty alias list still gives a count of 1.
        return account.secondaryIdentity.aliases.size() + 1;
    }

    /**
     * viewType is ignored here: both row kinds use the list_alias layout and differ only in how
     * they are bound.
     */
    public AliasViewHolder createAliasViewHolder(final ViewGroup container, final int viewType)
    {
        final View view = LayoutInflater.
                from(container.getContext()).
                inflate(R.layout.list_alias, container, false);

        final AliasViewHolder holder = new AliasViewHolder(view);
        holder.setListener(this);
        return(holder);
    }

    public void setDragListener(final DragStartListener dragListener)
    {
        this.dragListener = dragListener;
    }

    public void bindAliasViewHolder(final AliasViewHolder holder, final int position)
    {
        if(getItemViewType(position) == viewTypeAlias)
        {
            holder.itemView.setEnabled(editable);
            holder.itemView.setVisibility(View.VISIBLE);

            holder.editIndicator.setVisibility(View.VISIBLE);
            // In read-only mode the delete button is removed from the layout, but the drag handle
            // only turns invisible, so it still keeps its space.
            holder.deleteButton.setVisibility(editable ? View.VISIBLE : View.GONE);
            holder.dragHandle.setVisibility(editable ? View.VISIBLE : View.INVISIBLE);
            // Removes the header offset; for example, adapter position 1 shows alias 0.
            final AliasAddressInfo info = account.secondaryIdentity.aliases.get(position-1);
            holder.titleView.setText(info.address);

            holder.deleteButton.setImageResource(R.drawable.ic_delete_black_24dp);
            holder.deleteButton.setColorFilter(aliasColor);
        }
        else if(getItemViewType(position) == viewTypeAdd)
        {
            holder.itemView.setEnabled(true);
            // In read-only mode the add row is gone. Its title and button are set only in edit
            // mode.
            holder.itemView.setVisibility(editable ? View.VISIBLE : View.GONE);

            holder.editIndicator.setVisibility(editable ? View.VISIBLE : View.GONE);
            if(editable)
            {
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.titleView.setText(activity.getString(R.string.create_alias));

                holder.deleteButton.setImageResource(R.drawable.ic_add_circle_black_24dp);
                holder.deleteButton.setColorFilter(addColor);
            }
        }
    }

    @Override
    public int getItemViewType(final int position)
    {
        return position == 0 ? viewTypeAdd : viewTypeAlias;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            final ViewGroup container, final int viewType)
    {
        return(createAliasViewHolder(container, viewType));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        bindAliasViewHolder((AliasViewHolder) holder, position);
    }

    public boolean isEditable()
    {
        return(editable);
    }

    public void setEditable(final boolean editable)
    {
        this.editable = editable;
        // Every row is rebound, because visibility and enabled state on both row kinds depend on
        // the mode.
        notifyDataSetChanged();
    }

    @Override
    public void onAddClicked()
    {
        if(editable)
        {
            final Intent intent = new Intent(activity, AliasItemEditorActivity.class);
            activity.startActivityForResult(intent,
                    com.branezo.inky_secure.Constants.aliasEditorRequest);
        }
    }

    @Override
    public void onDeleteClicked(int position)
    {
        if(editable)
        {
            if(position == -1)
            {
                onAddClicked();
            }
            else
            {
                account.secondaryIdentity.aliases.remove(position);
                // Adds 1 to turn the alias index back into an adapter position for the
                // notification.
                notifyItemRemoved(position + 1);
                final Intent intent = new Intent(activity, InkyInterfaceService.class);
                intent.putExtra("CoreRequestType",
                        com.branezo.inky_secure.ServiceRequest.SEND_ALIAS_LIST_UPDATE);
                intent.putExtra("AccountUUID", account.accountName);
                activity.startService(intent);
            }
        }
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition)
    {
        Log.e("Item dragged", "from " + fromPosition + " to " + toPosition);
        if(account == null)
            Log.e(LOG_TAG, "NULL Account");
        else
        {
            Collections.swap(account.secondaryIdentity.aliases, fromPosition -1, toPosition-1);
            notifyItemMoved(fromPosition, toPosition);
            final Intent intent = new Intent(activity, InkyInterfaceService.class);
            intent.putExtra("CoreRequestType",
                    com.branezo.inky_secure.ServiceRequest.SEND_ALIAS_LIST_UPDATE);
            intent.putExtra("AccountUUID", account.accountName);
            activity.startService(intent);
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder)
    {
        // Nothing happens when no drag listener has been set.
        if(dragListener != null)
            dragListener.onDragStart(viewHolder);
    }

    @Override
    public void onEditClicked(int position)
    {
        // Only a valid alias index in edit mode opens the editor. The editor receives the alias
        // fields and the index as "Position".
        if(position != -1 && position >= 0 && position < account.secondaryIdentity.aliases.size())
        {
            final AliasAddressInfo info = account.secondaryIdentity.aliases.get(position);
            if(info != null && editable)
            {
                final Intent intent = new Intent(activity, AliasItemEditorActivity.class);
                intent.putExtra("Name", info.friendlyName);
                intent.putExtra("Email", info.address);
                intent.putExtra("Signature", info.signature);
                intent.putExtra("Position", position);
                activity.startActivityForResult(intent,
                        com.branezo.inky_secure.Constants.aliasEditorRequest);
            }
        }
    }

}
