// Replacement for the dmcbig MediaPicker library: lists the jpg, jpeg and png files of the device's
// Pictures folder that are within "max_select_size" bytes, one row a file, sorted by name. A tap
// chooses a file (a second tap un-chooses it); once "max_select_count" files are chosen the activity
// finishes with RESULT_SELECTED and the files as an ArrayList<Media> extra "select_result". Back
// finishes with RESULT_CANCELED. Files of a "default_list" extra start chosen. Only pictures are
// listed, whatever the "select_mode".
package com.dmcbig.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dmcbig.mediapicker.entity.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PickerActivity extends Activity {
    /** Result code of a finished selection. */
    public static final int RESULT_SELECTED = 19901026;

    private final List<File> files = new ArrayList<>();
    private final ArrayList<Media> chosen = new ArrayList<>();
    private int maxSelectCount;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select a picture");

        Intent intent = getIntent();
        long maxSelectSize = intent.getLongExtra("max_select_size", Long.MAX_VALUE);
        maxSelectCount = Math.max(1, intent.getIntExtra("max_select_count", 1));
        Object defaultList = intent.getSerializableExtra("default_list");
        if (defaultList instanceof List) {
            for (Object item : (List<?>) defaultList) {
                if (item instanceof Media && ((Media) item).path != null) {
                    chosen.add((Media) item);
                }
            }
        }

        files.addAll(listPictures(maxSelectSize));
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < files.size(); i++) {
            listView.setItemChecked(i, indexOfChosen(files.get(i).getAbsolutePath()) >= 0);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(position);
            }
        });

        TextView empty = new TextView(this);
        empty.setText("No pictures in " + picturesFolder());
        empty.setPadding(32, 32, 32, 32);

        FrameLayout root = new FrameLayout(this);
        root.addView(listView);
        root.addView(empty);
        listView.setEmptyView(empty);
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void toggle(int position) {
        String path = files.get(position).getAbsolutePath();
        int index = indexOfChosen(path);
        if (index >= 0) {
            chosen.remove(index);
            listView.setItemChecked(position, false);
            return;
        }
        chosen.add(new Media(path));
        listView.setItemChecked(position, true);
        if (chosen.size() >= maxSelectCount) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra("select_result", chosen);
            setResult(RESULT_SELECTED, data);
            finish();
        }
    }

    private int indexOfChosen(String path) {
        for (int i = 0; i < chosen.size(); i++) {
            if (path.equals(chosen.get(i).path)) {
                return i;
            }
        }
        return -1;
    }

    private static File picturesFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    private static List<File> listPictures(long maxSelectSize) {
        List<File> pictures = new ArrayList<>();
        File[] all = picturesFolder().listFiles();
        if (all == null) {
            return pictures;
        }
        for (File file : all) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            boolean image = name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
            if (file.isFile() && image && file.length() <= maxSelectSize) {
                pictures.add(file);
            }
        }
        Collections.sort(pictures, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return pictures;
    }
}
