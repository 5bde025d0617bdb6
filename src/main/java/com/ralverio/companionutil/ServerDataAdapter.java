/*
 * Shows each discovered console in a list row built by ArrayAdapter, then overwrites the row's
 * text1 view with the name and a status word.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/** The discovery list's rows: each console's name, and whether it is on or at rest. */
public class ServerDataAdapter extends ArrayAdapter<CompanionUtilServerData> {

    public ServerDataAdapter(Context context, int layoutRes, ArrayList<CompanionUtilServerData> servers) {
        super(context, layoutRes, android.R.id.text1, servers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        CompanionUtilServerData server = getItem(position);
        // Status 2 picks the rest string and every other value picks the running one; the layout
        // passed in must contain android.R.id.text1, which both super and this method rely on.
        String status = getContext().getString(ResourceLocator.getIdentifier(getContext(), "string",
                server.getStatus() == 2 ? "com_ralverio_companionutil_msg_comp_rest" : "com_ralverio_companionutil_msg_comp_running"));
        ((TextView) row.findViewById(android.R.id.text1)).setText(server.getName() + " (" + status + ")");
        return row;
    }
}
