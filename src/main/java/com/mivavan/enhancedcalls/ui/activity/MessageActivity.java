/*
 * Lists saved text messages read from Dbhelper and lets the user add, edit, delete and sort them.
 * mList is both the activity's list and the backing list of MessageAdapter, so in-place sorts and
 * the adapter's add and remove calls change the same rows. Adding opens a create dialog through
 * DialogFragment. Editing goes through a row's popup, which stores the chosen item in the adapter
 * before opening the update dialog. Dialog results come back through receiveResultFromDialogFm,
 * which writes to the database and refreshes the list, so an update result depends on the popup's
 * selection having been recorded first.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.MessageInfo;
import com.mivavan.enhancedcalls.sort.SortMessageInfoByDate;
import com.mivavan.enhancedcalls.sort.SortMessageInfoByMessage;
import com.mivavan.enhancedcalls.utils.DialogFragment;
import com.mivavan.enhancedcalls.utils.MyDialog;
import com.mivavan.util.LocaleUtil;
import com.mirivex.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MessageActivity extends FragmentActivity {
    
    private ListView mMessagesLv;
    private MessageAdapter mAdapter;
    private List<MessageInfo> mList;
    private Dbhelper mDbhelper;
    private MyDialog mDialog;

    /**
     * Starts this screen from the given context with a plain explicit intent and no extra flags,
     * so callers should pass an Activity context.
     */
    public static void startActivity(Context ctx) {
        Intent intent = new Intent(ctx, MessageActivity.class);
        ctx.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout below is inflated only after the locale call.
        LocaleUtil.setLocale(this);
        setContentView(R.layout.activity_message);
        
        mMessagesLv = (ListView) findViewById(R.id.message_list);
        // When mList is empty the ListView hides itself and shows empty_tv instead.
        mMessagesLv.setEmptyView(findViewById(R.id.empty_tv));
        
        Dbhelper dbHelper = Dbhelper.getInstance(this);
        mList = dbHelper.getAllMessage();
        mDialog = new MyDialog(this);
        // The resource argument 0 never builds rows, because BaseMessageAdapter inflates
        // item_message itself; the adapter keeps mList as its backing list.
        mAdapter = new MessageAdapter(this, 0, mList, mDialog,getSupportFragmentManager());
        mMessagesLv.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // Set here for receiveResultFromDialogFm, which uses it to insert and update messages.
        mDbhelper = Dbhelper.getInstance(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_add){
            // The dialog's result arrives later in receiveResultFromDialogFm with type
            // CREATE_MESSAGE.
            DialogFragment.showCreateMsgDialog(getSupportFragmentManager());
        }else if(item.getItemId() == R.id.sort_by_date){
            // Sorting reorders mList in place, and mList backs the adapter, so notifying is enough
            // to redraw; the new order is not written to the database.
            Collections.sort(mList, new SortMessageInfoByDate());
            mAdapter.notifyDataSetChanged();
        }else if(item.getItemId() == R.id.sort_by_msg){
            Collections.sort(mList, new SortMessageInfoByMessage());
            mAdapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * A null info is ignored, so nothing is stored or redrawn.
     */
    public void receiveResultFromDialogFm(MessageInfo info, int type) {
        if (info != null) {
            if (type == MyDialog.CREATE_MESSAGE) {
                // The record is rebuilt with insertNewMessage's return value as the first
                // constructor argument, keeping message and time from the dialog; add then appends
                // it to mList and refreshes the list.
                info = new MessageInfo(mDbhelper.insertNewMessage(info), info.getMessage(), info.getTime());
                mAdapter.add(info);
            } else {
                MessageInfo temp = mAdapter.getCurrentSelectedInfo();
                temp.setMessage(info.getMessage());
                mDbhelper.updateMessage(temp);
                mAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Renders each message as one item_message row showing the text and a formatted time.
     */
    public static class BaseMessageAdapter extends ArrayAdapter<MessageInfo> {
        
        LayoutInflater mInflater;
        /**
         * Holds the holder of the row bound most recently; initViewHolder overwrites it on each
         * call, and MessageAdapter reads it right after calling super to reach that same row's
         * views.
         */
        ViewHolder viewHolder;
        SimpleDateFormat sdf;

        @SuppressLint("SimpleDateFormat")
        public BaseMessageAdapter(Context context, int resource, List<MessageInfo> objects) {
            super(context, resource, objects);   
            mInflater = LayoutInflater.from(context);
            // Pattern hh is a 12-hour clock with no AM/PM marker, so 14:05 prints as 02:05;
            // MessageAdapter swaps in HH, which prints 14:05.
            sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return initViewHolder(convertView, position);
        }
        
        protected View initViewHolder(View convertView, int position) {
            // A row view is inflated only when the ListView has none to recycle; otherwise the
            // holder is taken back from the view's tag and the findViewById lookups are skipped.
            if(convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_message, null);
                viewHolder.main = (TextView) convertView.findViewById(R.id.main);
                viewHolder.secondary = (TextView) convertView.findViewById(R.id.secondary);
                viewHolder.btn = (ImageButton) convertView.findViewById(R.id.btn_more);
                convertView.setTag(viewHolder);
                // Logs at error level each time a fresh row is inflated, not on reuse.
                Log.e("MessageActivity", "initViewHolder");
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
           MessageInfo info = getItem(position);
           viewHolder.main.setText(info.getMessage());
           // getTime is passed to Date(long), so it is read as milliseconds since the epoch.
           viewHolder.secondary.setText(sdf.format(new Date(info.getTime())));
           return convertView;
        }
            
        class ViewHolder {
            TextView main;
            TextView secondary;
            ImageButton btn;
        }
        
    }
    
    /**
     * Adds a per-row more button whose popup edits or deletes that message.
     */
    public static class MessageAdapter extends BaseMessageAdapter {
        MessageInfo mSelectedInfo;
        MyDialog myDialog;
        FragmentManager mFm;
        
        @SuppressLint("SimpleDateFormat")
        public MessageAdapter(Context ctx,int resource, List<MessageInfo> objects, MyDialog dialog, FragmentManager fm) {
            super(ctx, resource, objects);
            mInflater = LayoutInflater.from(ctx);
            // Replaces the base 12-hour pattern, so rows in this adapter show 24-hour times.
            sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            myDialog = dialog;
            mFm = fm;
        }
        
        @Override
        protected View initViewHolder(View convertView, final int position) {
            View view = super.initViewHolder(convertView, position);
            // btn is null when the row layout has no btn_more view, and then the row gets no
            // popup.
            if(viewHolder.btn != null){
                viewHolder.btn.setVisibility(View.VISIBLE);
                // A new listener is set on every bind, so a recycled button always captures the
                // position it now shows.
                viewHolder.btn.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(getContext(), v);
                        // Both items get id 0, so the click handler tells them apart by order: 0
                        // for edit, 1 for delete.
                        popup.getMenu().add(0, 0, 0, R.string.edit);
                        popup.getMenu().add(0, 0, 1, R.string.delete);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The item is looked up at click time, from the position captured
                                // when the row was bound.
                                MessageInfo info = getItem(position);
                                if(item.getOrder() == 0){
                                    // Kept so receiveResultFromDialogFm can update this same
                                    // object once the update dialog returns.
                                    mSelectedInfo = info;
                                    DialogFragment.showUpdateMsgDialog(mFm, info.getMessage());
                                }else if(item.getOrder() == 1){
                                    Dbhelper dbHelper = Dbhelper.getInstance(getContext());
                                    // The database row is deleted first, then remove takes the
                                    // item out of mList and refreshes the list.
                                    dbHelper.deleteMessage(info.getId());
                                    remove(info);
                                }
                                return false;
                            }
                        });
                        popup.show();
                    }
                });
            }
            return view;
        }
        
        public MessageInfo getCurrentSelectedInfo(){
            return mSelectedInfo;
        }
    }
    
}
