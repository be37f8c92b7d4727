package com.velvalia.carnatic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the notation files. Each row's delete icon calls MainActivity.onClick_deleteFile and
 * carries the row's TextView as its tag, and that TextView carries the row's position.
 */
class FileListAdapter extends ArrayAdapter<String> {

    FileListAdapter(Context context, List<String> fileNames) {
        super(context, R.layout.file_list_item, R.id.fileListName, fileNames);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        TextView fileListName = row.findViewById(R.id.fileListName);
        fileListName.setTag(position);
        row.findViewById(R.id.fileListDelete).setTag(fileListName);
        return row;
    }
}
