/*
 * Wraps a ListView of the given strings in an AlertDialog. A non-clickable message header is added
 * when a message is given, and a title when a title is given. Title, message and items are kept in
 * the arguments. The listener lives only in a field, so it must be set by the caller after
 * creating the fragment.
 */
package com.fenvora.finnsys.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list picker: a title, a line saying what to pick, and the options; picking one tells the
 * listener its index and closes the dialog.
 */
public class ListDialogFragment extends DialogFragment {

    public interface ListDialogListener {
        void onItemSelected(int position);
    }

    private ListDialogListener listDialogListener;

    public static ListDialogFragment newInstance(String title, String message, List<String> items) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        // Copied into an ArrayList because putStringArrayList takes one.
        args.putStringArrayList("items", new ArrayList<>(items));
        fragment.setArguments(args);
        return fragment;
    }

    public void setListDialogListener(ListDialogListener listDialogListener) {
        this.listDialogListener = listDialogListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        String message = getArguments().getString("message");
        if (!TextUtils.isEmpty(message)) {
            TextView header = new TextView(getActivity());
            // 16 dp in pixels: at density 2.0 the header gets 32 px at the sides and 16 px top and
            // bottom.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            header.setPadding(padding, padding / 2, padding, padding / 2);
            header.setText(message);
            // Added as not selectable, so tapping the message picks nothing.
            listView.addHeaderView(header, null, false);
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                getArguments().getStringArrayList("items")));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog closes before the listener runs, even without a listener.
            dismiss();
            if (listDialogListener != null) {
                // ListView positions count header rows, so with the message shown, a tap on the
                // first item arrives as 1 and is reported as 0.
                listDialogListener.onItemSelected(position - listView.getHeaderViewsCount());
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(listView);
        if (!TextUtils.isEmpty(getArguments().getString("title"))) {
            builder.setTitle(getArguments().getString("title"));
        }
        return builder.create();
    }
}
