package com.vallalin.tinyplayer.dialogs.actions;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vallalin.tinyplayer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List-style popup built from MenuItem2 entries, either centered on the screen or placed beside an
 * anchor view. Add at least one item before showing it.
 */
public class PopupMenu {


        private View contentView;
        private PopupWindow popupWindow;
        private LayoutInflater inflater;
        private ListView listView;
        private List<MenuItem2> items;
        private OnItemSelectedListener listener;
        private TextView headerTitle;
        private float density;
        private int baseWidth = 240;
        private WindowManager windowManager;
        private Context context;


        /////////////////////////////////////////////////////////
        // Constructors
        /////////////////////////////////////////////////////////

        /**
         * Default constructor, will instantiate our base popup menu layout
         * @param context Our parent context
         */
        public PopupMenu(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            // Scales the 240 width by the font-aware density. For example, 240 × 2.0 gives a 480
            // px wide window.
            density = metrics.scaledDensity;

            // Set up our initial list that will hold menu items and instantiate our popup window
            items = new ArrayList<MenuItem2>();
            popupWindow = new PopupWindow(context);
            // Closes the menu on a touch outside its window and consumes that event.
            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        popupWindow.dismiss();

                        return true;
                    }

                    return false;
                }
            });

            bindView(inflater.inflate(R.layout.newpopup_menu, null));
        }

        /**
         * Configures the popup window.  This method <b>must</b> be called prior to displaying the menu.
         */
        private void configureWindow() {
            // Runs on every show, so changes to baseWidth or density apply to the next display.
            int width = (int) (baseWidth * density);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            popupWindow.setWidth(width);
            popupWindow.setHeight(height);
            popupWindow.setTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            // Older platform versions only deliver outside touches and back presses to a
            // PopupWindow that has a background, so keep this line.
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.panel_background));
        }

        /**
         * Binds our view to the inner layout so we can refer to it later on.  This is mainly used to retrieve references
         * to UI elements that will be modified.
         *
         * @param contentView The loaded contents of the new popup menu view.
         */
        private void bindView(View contentView) {
            this.contentView = contentView;
            // The layout must contain the items and header_title ids, or these lookups return
            // null.
            listView = (ListView) contentView.findViewById(R.id.items);

            // Retrieve our header UI elements
            headerTitle = (TextView) contentView.findViewById(R.id.header_title);


            popupWindow.setContentView(contentView);
        }

        /**
         * Adds a new item to the menu
         * @param id Our action id
         * @param resId String resource id, which will be resolved to a string for you
         * @return Our new menu item
         */
        public MenuItem2 addItem(int id, int resId) {
            return addItem(id, resId, false);
        }

        /**
         * Adds a new item to the menu
         * @param id Our action id
         * @param resId String resource id, which will be resolved to a string for you
         * @param highlight Flag indicating whether or not to highlight this item
         * @return Our new menu item
         */
        public MenuItem2 addItem(int id, int resId, boolean highlight) {
            return addItem(id, context.getString(resId), highlight);
        }

        /**
         * Adds a new item to the menu
         * @param id Our action id
         * @param title The title for this menu item
         * @return Our new menu item
         */
        public MenuItem2 addItem(int id, String title) {
            return addItem(id, title, false);
        }
        /**
         * Adds a new item to the menu
         * @param id Our action id
         * @param title The title for this menu item
         * @param highlight Flag indicating whether or not to highlight this item
         * @return Our new menu item
         */
        public MenuItem2 addItem(int id, String title, boolean highlight) {
            MenuItem2 item = new MenuItem2();

            item.setItemId(id);
            item.setHighlighted(highlight);
            item.setTitle(title);

            items.add(item);

            return item;
        }

        /**
         * Displays the popup menu and all of its contents.
         */
        public void show() {
            showAt(null);
        }

        /**
         * Displays the popup menu anchored to the specified anchor view.
         *
         * If the anchor is null the menu will be centered on the screen
         *
         * @param anchor The anchor view
         */
        public void showAt(View anchor) {
            // An empty menu is rejected rather than shown as a blank window.
            if(items.size() == 0) {
                throw new IllegalStateException("PopupMenu#add was not called with a menu item to display.");
            }

            // Set our popup window properties
            configureWindow();

            // Assign the adapter and click listener
            MenuAdapter adapter = new MenuAdapter(context, items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The listener is read at click time, so it may be set after showAt. The menu
                    // closes whether or not a listener exists.
                    if(listener != null) {
                        listener.onItemSelected(items.get(position));
                    }

                    popupWindow.dismiss();
                }
            });

            if(anchor == null) {
                // If no anchor exists, just center the menu in the middle of the screen
                View contentView = ((Activity) context).getWindow().getDecorView();
                popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
            }
            else {
                // Region covered by the anchor view
                int padding = 20;

                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                Rect rect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

                // Measure our content to determine where it will be shown
                contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                int measuredHeight = contentView.getMeasuredHeight();
                int measuredDisplayHeight = windowManager.getDefaultDisplay().getHeight();

                // Centers the menu horizontally on the anchor. For example, anchor centerX 300 and
                // width 480 give x = 60.
                int showAtX = rect.centerX() - (popupWindow.getWidth() / 2);
                int showAtY;

                // The menu appears above the anchor when it does not fit between the anchor and the display's bottom
                boolean showOnTop = rect.bottom + measuredHeight > measuredDisplayHeight;

                if(showOnTop) {
                    showAtY = rect.top - measuredHeight;
                }
                else {
                    boolean canHideTopItem = rect.bottom > rect.top;

                    // Try and hide the anchor view
                    if(canHideTopItem) {
                        // Starts the menu 20 px above the anchor's bottom edge. For example,
                        // bottom 500 gives y = 480.
                        showAtY = rect.bottom - padding;
                    }
                    else {
                        showAtY = rect.top - rect.bottom + 50;
                    }
                }

                // With NO_GRAVITY, x and y are measured from the screen's top-left corner. The
                // anchor only supplies the window token.
                popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, showAtX, showAtY);
            }
        }

        /////////////////////////////////////////////////////////////////////
        // Listeners, interfaces and adapters
        /////////////////////////////////////////////////////////////////////

        /**
         * Callback for listening to menu item selections
         */
        public static interface OnItemSelectedListener {
            public void onItemSelected(MenuItem2 item);
        }

        /**
         * Assigns a callback to listen for item actions
         *
         * @param listener
         */
        public void setOnItemSelectedListener(OnItemSelectedListener listener) {
            this.listener = listener;
        }

        /**
         * Defines a header title
         * @param title The header title to display
         */
        public void setHeaderTitle(CharSequence title) {
            headerTitle.setText(title);
            headerTitle.setVisibility(View.VISIBLE);
            headerTitle.requestFocus();
        }

        /**
         * Adapter for displaying menu items based on XML layouts
         */
        private class MenuAdapter extends ArrayAdapter<MenuItem2> {
            public MenuAdapter(Context context, List<MenuItem2> items) {
                // Resource id 0 is never used, because getView inflates its own row layout.
                super(context, 0, items);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;

                // Only inflate a new view if null was passed in
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.newpopup_menu_list_item, null);

                    holder = new ViewHolder();

                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.title = (TextView) convertView.findViewById(R.id.title);

                    convertView.setTag(holder);
                }
                else {
                    holder = (ViewHolder) convertView.getTag();
                }

                MenuItem2 item = getItem(position);

                // Assign our UI elements
                if(item.getIcon() != null) {
                    holder.icon.setImageDrawable(item.getIcon());
                    holder.icon.setVisibility(View.VISIBLE);
                }
                else {
                    holder.icon.setVisibility(View.GONE);
                }

                holder.title.setText(item.getTitle());

                // Highlight the item, otherwise clear the background so a re-used view is not still highlighted
                if(item.isHighlighted()) {
                    convertView.setBackgroundResource(R.drawable.nav_item_bg_pressed);
                }
                else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }

                return convertView;
            }
        }

        /**
         * Cached on each row's tag so recycled rows skip the findViewById lookups.
         */
        static class ViewHolder {
            ImageView icon;
            TextView title;
        }
}
