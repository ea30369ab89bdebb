package co.zallario.base.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A ListView whose adapter holds the row views themselves instead of data items.
 */
public class SupportListView2 extends ListView {

    // variables
    private Context context;

    // list adapter
    private ArrayAdapter<SupportListItemView2> adapter;

    // constructor
    public SupportListView2(Context context) {
        super(context);

        // variables
        this.context = context;

        // create adapter
        adapter = new ArrayAdapter<SupportListItemView2>(context, android.R.id.content) {

            // the items are their own views
            @Override
            public View getView(int position, View convert_view, ViewGroup parent){
                // Returns the stored view and ignores convert_view, so rows are never recycled. An
                // item view can only sit in one list at a time.
                return getItem(position);
            }

        };

        // set adapter of this listview
        setAdapter(adapter);

        // set descendant focusability
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // set clicklistener on list item view
        setOnItemClickListener(new OnItemClickListener() {

            // on item clicked
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Any exception is dropped, including a failed cast or one thrown by the row's own
                // click listener.
                try {

                    // get item view at position
                    SupportListItemView2 list_item_view = (SupportListItemView2) getItemAtPosition(position);

                    // get click listener and call onclick method
                    if (list_item_view.click_listener != null) list_item_view.click_listener.onClick(list_item_view);

                }
                catch (Exception e) {
                    // ignored
                }

            }

        });

    }

    // method to add item to listview
    public void addItem(SupportListItemView2 item) {
        // ArrayAdapter notifies the list by default, so the new row appears without a separate
        // refresh.
        adapter.add(item);
    }

}
