/*
 * Supplies rows for Android list or grid views from a list of string-keyed maps, choosing a row
 * layout and binding rules by the mode string given to SetType. getView inflates a layout only
 * when it gets no view to recycle, caches the child views in a ViewHolder stored as the view's
 * tag, then fills text from each row map's "title" and "info" entries. An optional parallel list
 * of "check"/"uncheck" strings, indexed like the rows, drives the tick icons. setSelectItem
 * records the highlighted row and, when that list is set, flips that row's entry.
 */
package com.norririo.efs.wordsend4android;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MyAdapter extends BaseAdapter {

    private LayoutInflater mInflater; //得到一个LayoutInfalter对象用来导入布局
    /**
     * One map per row. The adapter holds the caller's list itself, not a copy, and getCount and
     * getItem read it directly, so it must be non-null.
     */
    private List<Map<String, Object>> mData;
    /**
     * One "check" or "uncheck" string per row, at the same index as mData. While null,
     * setSelectItem toggles nothing. "words_check" mode reads it for every drawn row, so it must
     * be set, with at least as many entries as mData, before that mode draws.
     */
    private List<String> mCheckData = null;
    /**
     * Matched case-sensitively against "grid", "words", "books", "words_check", "words_next" and
     * "single". Any other value, including this default, takes the last branch of getView. It must
     * not be null, since getView calls equals on it.
     */
    private String mType = "list";
    /**
     * -1 highlights no row, because positions start at 0.
     */
    private int selectItem = -1;

    /*构造函数*/
    public MyAdapter(Context context, List<Map<String, Object>> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    /**
     * Stores the list reference, so toggles made later by setSelectItem are visible to the caller
     * and through GetCheckData.
     */
    public void SetCheckData(List<String> data) {
        mCheckData = data;
    }

    public List<String> GetCheckData() {
        return mCheckData;
    }

    public void SetType(String value) {
        mType = value;
    }

    /**
     * Does the same as the constructor, so one adapter can be pointed at a new context and row
     * list.
     */
    public void SetAdapter(Context context, List<Map<String, Object>> data) {
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    /**
     * Ids are the positions, so they follow a row's place, not its content.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each branch picks the layout for the current mode and reuses the holder from a recycled
     * view's tag. Every branch sets every visual property it uses on both sides of its conditions,
     * because a recycled view still shows the previous row's state.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (mType.equals("grid")) {
            // 显示网格图标的界面
            if (convertView == null) {
                holder = new ViewHolder(); //声明一个ViewHolder
// 导入布局并赋值给convertview
                convertView = mInflater.inflate(R.layout.grid_items, null);
                holder.titleText = (TextView) convertView.findViewById(R.id.gridItemTitle);
                holder.infoText = (TextView) convertView.findViewById(R.id.gridItemText);
                holder.img = (ImageView) convertView.findViewById(R.id.gridItemImage);
                // The tag lets later calls with this recycled view skip the findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Values are cast to String, so a map value of another type throws ClassCastException
            // here.
            holder.titleText.setText((String) mData.get(position).get("title"));
            holder.infoText.setText((String) mData.get(position).get("info"));
            // The icon depends only on whether the info text exactly equals this fixed status
            // string.
            if (holder.infoText.getText().equals("已通过")) {
                holder.img.setImageResource(R.drawable.docok2);
            } else {
                holder.img.setImageResource(R.drawable.doc2x);
            }
            // Alpha 127 of 255 makes both colors about half transparent, with the selected row
            // bluer.
            if (position == selectItem) {
                convertView.setBackgroundColor(Color.argb(127, 130, 180, 255));
            } else {
                convertView.setBackgroundColor(Color.argb(127, 200, 220, 250));
            }
        }else if (mType.equals("words")) {
            // 显示单词集合的界面
            if (convertView == null) {
                holder = new ViewHolder(); //声明一个ViewHolder
// 导入布局并赋值给convertview
                convertView = mInflater.inflate(R.layout.list_items_words, null);
                holder.titleText = (TextView) convertView.findViewById(R.id.ItemTitle);
                holder.infoText = (TextView) convertView.findViewById(R.id.ItemText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleText.setText((String) mData.get(position).get("title"));
            holder.infoText.setText((String) mData.get(position).get("info"));

            if (position == selectItem) {
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                // Color value 0 is fully transparent, which clears a highlight left on a recycled
                // view.
                convertView.setBackgroundColor(0);
            }
        } else if (mType.equals("books")) {
            // 显示单词本的界面
            if (convertView == null) {
                holder = new ViewHolder(); //声明一个ViewHolder
// 导入布局并赋值给convertview
                convertView = mInflater.inflate(R.layout.list_items_words, null);
                holder.titleText = (TextView) convertView.findViewById(R.id.ItemTitle);
                holder.infoText = (TextView) convertView.findViewById(R.id.ItemText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleText.setText((String) mData.get(position).get("title"));
            holder.infoText.setText((String) mData.get(position).get("info"));

            // Every row map in this mode needs a String "db" entry. indexOf returning -1 means the
            // marker text is absent, which gives blue (#1E90FF) info text; when it is present, the
            // text is gray.
            String dbDescription=((String) mData.get(position).get("db"));
            if (dbDescription.indexOf("词数：")<0){
                holder.infoText.setTextColor(Color.parseColor("#1E90FF"));
            } else {
                holder.infoText.setTextColor(Color.GRAY);
            }

            if (position == selectItem) {
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                convertView.setBackgroundColor(0);
            }
        } else if (mType.equals("words_check")) {
            // 显示带勾选标记的单词集合界面
            if (convertView == null) {
                holder = new ViewHolder(); //声明一个ViewHolder
                // 导入布局并赋值给convertview
                convertView = mInflater.inflate(R.layout.list_items_checkbox, null);
                holder.titleText = (TextView) convertView.findViewById(R.id.ItemTitle);
                holder.infoText = (TextView) convertView.findViewById(R.id.ItemText);
                holder.imgRight = (ImageView) convertView.findViewById(R.id.ItemImageRight);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleText.setText((String) mData.get(position).get("title"));
            holder.infoText.setText((String) mData.get(position).get("info"));
            // Position 3 holding "check" shows check72. Any other string shows the empty image,
            // which also clears a tick left on a recycled view.
            if (mCheckData.get(position).equals("check")) {
                holder.imgRight.setImageResource(R.drawable.check72);
            } else {
                holder.imgRight.setImageResource(R.drawable.empty);
            }

            if (position == selectItem) {
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                convertView.setBackgroundColor(0);
            }
        } else if (mType.equals("words_next")) {
            // 显示带“下一级”箭头的列表界面
            if (convertView == null) {
                holder = new ViewHolder(); //声明一个ViewHolder
                // 导入布局并赋值给convertview
                convertView = mInflater.inflate(R.layout.list_items_next, null);
                holder.titleText = (TextView) convertView.findViewById(R.id.ItemTitle);
                holder.imgRight = (ImageView) convertView.findViewById(R.id.ItemImageRight);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String strTitle=(String) mData.get(position).get("title");
            // An empty title gives a blank row with no arrow. INVISIBLE still keeps the arrow's
            // space, so rows stay aligned. The title must not be null, or length() throws.
            if (strTitle.length()>0) {
                holder.titleText.setText(strTitle);

                holder.imgRight.setImageResource(R.drawable.next72);
                // Visibility is set again because a recycled view may have been made invisible by
                // an empty-title row.
                holder.imgRight.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setText("");
                holder.imgRight.setVisibility(View.INVISIBLE);

            }

            if (position == selectItem) {
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                convertView.setBackgroundColor(0);
            }
        } else if (mType.equals("single")) {
            if (convertView == null) {
                holder = new ViewHolder(); //声明一个ViewHolder
// 导入布局并赋值给convertview
                convertView = mInflater.inflate(R.layout.list_items_single, null);
                holder.titleText = (TextView) convertView.findViewById(R.id.ItemTitle);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleText.setText((String) mData.get(position).get("title"));
            if (position == selectItem) {
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                convertView.setBackgroundColor(0);
            }
        } else {
            if (convertView == null) {
                holder = new ViewHolder(); //声明一个ViewHolder
// 导入布局并赋值给convertview
                convertView = mInflater.inflate(R.layout.list_items, null);
                holder.titleText = (TextView) convertView.findViewById(R.id.ItemTitle);
                holder.infoText = (TextView) convertView.findViewById(R.id.ItemText);
                holder.img = (ImageView) convertView.findViewById(R.id.ItemImage);
                holder.imgRight = (ImageView) convertView.findViewById(R.id.ItemImageRight);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleText.setText((String) mData.get(position).get("title"));
            holder.infoText.setText((String) mData.get(position).get("info"));
            // Only position 1 gets the check image, whatever the row data says. The right-hand
            // image is always the unchecked one.
            if (position == 1) {
                holder.img.setImageResource(R.drawable.check);
            } else {
                holder.img.setImageResource(R.drawable.uncheck);
            }
            holder.imgRight.setImageResource(R.drawable.uncheck);

            if (position == selectItem) {
                convertView.setBackgroundColor(Color.BLUE);
            } else {
                convertView.setBackgroundColor(0);
            }
        }

        return convertView;
    }

    /**
     * Each branch fills only the fields its layout has. The others stay null and are not read in
     * that branch.
     */
    private final class ViewHolder {
        public ImageView img;
        public ImageView imgRight;
        public TextView titleText;
        public TextView infoText;
    }

    /**
     * Only stores the index and edits the check list. It does not refresh the view itself. With a
     * check list set, the index must be valid for it. For example, if entry 2 is "uncheck",
     * calling this with 2 makes it "check", and calling again makes it "uncheck". Any value other
     * than "check" becomes "check".
     */
    public void setSelectItem(int selectItem) {
        this.selectItem = selectItem;

        // 切换所选条目的勾选状态
        if (null != mCheckData) {
            if (mCheckData.get(selectItem).equals("check")) {
                mCheckData.set(selectItem,"uncheck");
            } else {
                mCheckData.set(selectItem,"check");
            }
        }

    }

}
