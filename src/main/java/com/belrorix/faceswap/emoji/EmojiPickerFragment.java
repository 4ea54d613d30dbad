/*
 * Builds one category button for each entry of two parallel resource arrays. Tapping a button
 * loads that category's strings into the one shared GridView and shows it, and tapping a cell
 * reports a new Emoji to the listener. The grid's visibility is the picker's open state, read and
 * set through getVisibility and setVisibility. Both stay harmless before onCreateView has run. The
 * layout and cell width travel through the fragment arguments.
 */
package com.belrorix.faceswap.emoji;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrorix.faceswap.R;
import com.belrorix.faceswap.emoji.model.Emoji;

/**
 * Emoji picker: a bar of categories and, above it, the grid of the chosen category's emojis.
 * The grid opens when a category is tapped and closes when an emoji is chosen (collapse) or
 * when it is hidden with setVisibility.
 */
public class EmojiPickerFragment extends Fragment {

    private static final String ARG_LAYOUT = "layoutRes";
    private static final String ARG_ITEM_WIDTH = "itemWidth";

    /** SHOW_ONLY_CATEGORY: the picker starts with only the category bar; the grid opens on a tap. */
    public enum CategoryMode {
        SHOW_ONLY_CATEGORY
    }

    /** EMOJIS_ABOVE_CATEGORY: the emoji grid sits above the category bar. */
    public enum EmojiPosition {
        EMOJIS_ABOVE_CATEGORY
    }

    private EmojiCallbacks.EmojiSelectionListener emojiSelectionListener;
    private GridView emojiGrid;

    /**
     * The values go into the arguments Bundle so they survive the system recreating the fragment.
     */
    public static EmojiPickerFragment newInstance(CategoryMode categoryMode, EmojiPosition emojiPosition,
                                                  int layoutRes, int itemWidth) {
        EmojiPickerFragment fragment = new EmojiPickerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutRes);
        args.putInt(ARG_ITEM_WIDTH, itemWidth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emoji_picker, container, false);
        // layoutRes must be a layout whose root is a TextView, as ArrayAdapter's default view
        // creation requires. itemWidth is in pixels and sets both the column width and the cell
        // size.
        final int layoutRes = getArguments().getInt(ARG_LAYOUT);
        final int itemWidth = getArguments().getInt(ARG_ITEM_WIDTH);

        emojiGrid = (GridView) view.findViewById(R.id.emoji_grid);
        emojiGrid.setColumnWidth(itemWidth);
        emojiGrid.setVisibility(View.GONE);
        emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (emojiSelectionListener != null) {
                    // The item is the emoji string from the adapter of the category shown at the
                    // moment.
                    emojiSelectionListener.onEmojiSelected(new Emoji((String) parent.getItemAtPosition(position)));
                }
            }
        });

        LinearLayout categoryBar = (LinearLayout) view.findViewById(R.id.emoji_category_bar);
        String[] names = getResources().getStringArray(R.array.emoji_category_names);
        // Entry i of this typed array must be the id of the string array for category names[i]. A
        // missing entry yields id 0, which getStringArray cannot resolve.
        TypedArray categories = getResources().obtainTypedArray(R.array.emoji_categories);
        for (int i = 0; i < names.length; i++) {
            // Fetched once per category and captured as final by the click listener below.
            final String[] emojis = getResources().getStringArray(categories.getResourceId(i, 0));
            TextView categoryButton = new TextView(getActivity());
            // The padding is a quarter of the cell width on each side, for example 24 px for 96-px
            // cells.
            categoryButton.setPadding(itemWidth / 4, itemWidth / 4, itemWidth / 4, itemWidth / 4);
            categoryButton.setText(names[i]);
            categoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap sets a new adapter that replaces the grid's content, and getView
                    // forces every cell to a square of itemWidth by itemWidth.
                    emojiGrid.setAdapter(new ArrayAdapter<String>(getActivity(), layoutRes, emojis) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View item = super.getView(position, convertView, parent);
                            item.setLayoutParams(new GridView.LayoutParams(itemWidth, itemWidth));
                            return item;
                        }
                    });
                    emojiGrid.setVisibility(View.VISIBLE);
                }
            });
            categoryBar.addView(categoryButton);
        }
        // Recycled after the last getResourceId; the click listeners hold only the string arrays.
        categories.recycle();
        return view;
    }

    /** Closes the emoji grid, leaving the category bar. */
    public void collapse() {
        setVisibility(View.GONE);
    }

    /** Visibility of the emoji grid; GONE before the picker's views exist. */
    public int getVisibility() {
        return emojiGrid == null ? View.GONE : emojiGrid.getVisibility();
    }

    public void setVisibility(int visibility) {
        // Calls made before onCreateView are dropped, so the grid still starts GONE.
        if (emojiGrid != null) {
            emojiGrid.setVisibility(visibility);
        }
    }

    public void setEmojiSelectionListener(EmojiCallbacks.EmojiSelectionListener listener) {
        this.emojiSelectionListener = listener;
    }
}
