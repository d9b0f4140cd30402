/*
 * Supplies the rows of the navigation drawer list. The constructor pairs a string array of titles
 * with a typed array of icon ids, one NavItem per index. In debug builds it appends one more row
 * holding a memory-usage snapshot. getView binds each row's icon and title, and shows the counter
 * text only when that item is marked visible. NavItem fields can be changed later, but the list
 * only redraws when something tells the adapter its data changed.
 */
package com.vallalin.tinyplayer.misc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Debug;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallalin.tinyplayer.R;

import java.util.ArrayList;

public class NavDrawerAdapter extends BaseAdapter {

    /**
     * One drawer row; it starts with its counter hidden and set to an empty string.
     */
    public class NavItem {
        private String title;
        private int iconRes;
        private boolean visible = false;
        private String counter = "";

        public NavItem(String title, int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public int getIconRes() {
            return iconRes;
        }

        public void setCounter(String counter) {
            this.counter = counter;
        }

        public String getCounter() {
            return counter;
        }

        public boolean isVisible() {
            return visible;
        }
    }

    private ArrayList<NavItem> navItems = null;
    private Context context = null;

    public NavDrawerAdapter(Context context, int titleRes, int iconsRes, boolean debugVersion) {
        this.context = context;
        String[] titles = context.getResources().getStringArray(titleRes);
        // Icons are matched to titles by index; a title whose index has no icon resource gets -1
        // as its icon id.
        TypedArray icons = context.getResources().obtainTypedArray(iconsRes);

        navItems = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            navItems.add(new NavItem(titles[i], icons.getResourceId(i, -1)));
        }
        if (debugVersion) {
            // The memory text is computed once, here; the row keeps that snapshot unless setTitle
            // replaces it.
            navItems.add(new NavItem(memoryUsageText(context), R.drawable.blank));
        }
        // Released only after all icon ids have been read; the TypedArray must not be used after
        // recycle().
        icons.recycle();
    }

    /**
     * Builds "app: allocated / native heap size" from the process's native heap. From API 16 on it
     * adds "sys: used / total", where used = totalMem - availMem; for example 3 GB total with 1 GB
     * available shows 2 GB used. If the ActivityManager is unavailable, MemoryInfo stays at its
     * zero defaults.
     */
    public static String memoryUsageText(Context c) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) activityManager.getMemoryInfo(mi);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            return String.format("app: %s / %s\nsys: %s / %s", Formatter.formatShortFileSize(c, Debug.getNativeHeapAllocatedSize()), Formatter.formatShortFileSize(c, Debug.getNativeHeapSize()), Formatter.formatShortFileSize(c, mi.totalMem - mi.availMem), Formatter.formatShortFileSize(c, mi.totalMem));
        else
            return String.format("app: %s / %s", Formatter.formatShortFileSize(c, Debug.getNativeHeapAllocatedSize()), Formatter.formatShortFileSize(c, Debug.getNativeHeapSize()));
    }
    @Override
    public int getCount() {
        return navItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids of their own, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list supplies one and inflates a new row only when it
        // does not.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.navdrawer_list_item, null);
        }

        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView counter = (TextView) convertView.findViewById(R.id.counter);

        icon.setImageResource(navItems.get(position).getIconRes());
        title.setText(navItems.get(position).getTitle());

        if (navItems.get(position).isVisible()) {
            counter.setVisibility(View.VISIBLE);
            counter.setText(navItems.get(position).getCounter());
        } else
            counter.setVisibility(View.INVISIBLE);

        return convertView;
    }

}
