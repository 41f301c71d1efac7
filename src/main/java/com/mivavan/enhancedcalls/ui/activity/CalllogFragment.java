/*
 * Shows the call log supplied by MainActivity as a list of date section headers and call entries.
 * Each entry is enriched with details saved in the app database, matched on the call's timestamp.
 * A map from timestamp to saved CallInfo is topped up from the database before every refresh and
 * is shared with the adapter. The list reloads on start, when MainActivity runs the registered
 * callback, and when an "action_update_useec" broadcast arrives. Tapping an entry opens a detail
 * dialog, and the row's button starts a call through BaseFragment.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivavan.enhancedcalls.cache.CacheManager;
import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.model.CallLogEntry;
import com.mivavan.enhancedcalls.model.CallLogItem;
import com.mivavan.enhancedcalls.model.SectionItem;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.enhancedcalls.utils.ContactImageLoader;
import com.mivavan.enhancedcalls.utils.DialogFragment;
import com.mivavan.enhancedcalls.utils.PhoneUtils;
import com.mirivex.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class CalllogFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    public static final String UPDATE_CALLLOG_ACTION = "update_calllog_action";
    /**
     * Holds both SectionItem headers and CallLogEntry rows. The list object comes from
     * MainActivity.getCallLog().
     */
    List<CallLogItem> mListCallLog;
    private ContactImageLoader mContactImgLoader;
    private CallLogsAdapter mAdapter;
    private ListView mListView;
    /**
     * Keyed by call timestamp and matched against CallLogEntry.mDate. Entries are only ever added,
     * never replaced or removed, so a timestamp keeps the first CallInfo stored for it across
     * reloads.
     */
    private HashMap<Long, CallInfo> mMapCallInfo = new HashMap<Long, CallInfo>();
    private BroadcastReceiver mBroadCastUpdateCallLog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calllog, null);

        mListView = (ListView) view.findViewById(R.id.listview);
        // The broadcast triggers sync mode, which reuses the existing adapter, so it relies on
        // onStart having built the list once already.
        mBroadCastUpdateCallLog = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if ("action_update_useec".equals(action)) {
                        reloadCalllog(true);
                    }
                }
            }
        };

        // Registered when the view is created and unregistered in onDestroyView, which ties the
        // receiver to the view's lifetime.
        getActivity().registerReceiver(mBroadCastUpdateCallLog,
                new IntentFilter("action_update_useec"));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setUpdateCallLogCallback(new Runnable() {
            @Override
            public void run() {
                initListCalllog();
            }
        });

        // Created after onCreateView and before onStart, so the image loader exists by the time
        // reloadCalllog builds the adapter and rows call loadPhoto.
        mContactImgLoader = new ContactImageLoader(getActivity());

    }

    @Override
    public void onDestroyView() {
        if (mBroadCastUpdateCallLog != null) {
            getActivity().unregisterReceiver(mBroadCastUpdateCallLog);
        }
        super.onDestroyView();
    }

    /**
     * Adds each saved CallInfo whose timestamp is not in the map yet. When the database holds
     * duplicate timestamps, the first one returned wins.
     */
    private void initMapLog() {
        List<CallInfo> logs = Dbhelper.getInstance(getActivity()).getAllLog();
        for (CallInfo info : logs) {
            if (!mMapCallInfo.containsKey(info.getTimeStamp())) {
                mMapCallInfo.put(info.getTimeStamp(), info);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start rebuilds the list and the adapter, so coming back to the fragment shows the
        // current call log.
        initListCalllog();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initListCalllog() {
        reloadCalllog(false);
    }

    /**
     * With false, a new adapter is created and attached along with the click listener. With true,
     * the list field is reassigned, the map is topped up and the adapter already attached is
     * notified, so that adapter must already exist.
     */
    private void reloadCalllog(boolean isSyncListCallLog) {
        if (!isSyncListCallLog) {
            mListCallLog = ((MainActivity) getActivity()).getCallLog();
            initMapLog();
            mAdapter = new CallLogsAdapter(getActivity(), mListCallLog, mMapCallInfo,
                    mContactImgLoader);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
            mAdapter.notifyDataSetChanged();
        } else {
            mListCallLog = ((MainActivity) getActivity()).getCallLog();
            initMapLog();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Section headers ignore taps. For an entry, saved details are looked up by its timestamp.
        if (!(mAdapter.getItem(position) instanceof SectionItem)) {
            final CallLogEntry e = (CallLogEntry) mAdapter.getItem(position);
            // Defaults kept when the call has no saved CallInfo: a null message, no priority or
            // mood, an empty photo id and address, and -1 coordinates.
            String message = null;
            int priority = CallInfo.NONE;
            int mood = CONST.MOOD_NONE;
            String uidPhoto = "";
            double lat = -1;
            double lon = -1;
            String address = "";
            CallInfo temp = mMapCallInfo.get(e.mDate);
            if (temp != null) {
                message = formatMsg(getActivity(), temp);
                priority = temp.getPriority();
                mood = temp.getMood();
                uidPhoto = temp.getUidPhoto();
                lat = temp.getLat();
                lon = temp.getLon();
                address = temp.getAddress();
            }
            // The dialog combines device call-log fields (name, number, type, date, duration) with
            // the saved fields and the contact photo found by number.
            DialogFragment.showMsgDetailDialog(
                    getFragmentManager(), e.mName, e.mNumber, message,
                    mContactImgLoader.getPhoto(e.mNumber), priority, e.mType, e.mDate, e.mDuration,
                    mood, uidPhoto, lat, lon, address);
        }

    }

    /**
     * Falls back to the not-recorded string when the saved message is null or empty, since
     * TextUtils.isEmpty treats both the same.
     */
    private String formatMsg(Context context, CallInfo info) {
        String returnValue = context.getString(R.string.not_recorded);
        if (!TextUtils.isEmpty(info.getMessage())) {
            returnValue = info.getMessage();
        }
        return returnValue;
    }

    /**
     * Adapter over the mixed header and entry list. It reads saved details from the map it was
     * given, which is the same object initMapLog keeps filling, so notifyDataSetChanged picks up
     * newly saved entries.
     */
    public class CallLogsAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<CallLogItem> data;
        private HashMap<Long, CallInfo> mMapCallInfo;
        private Context mContext;

        /**
         * Position of the row whose call button was tapped last. -1 means no button has been
         * tapped yet.
         */
        private int mSelectedPosition = -1;

        public CallLogsAdapter(Context context, List<CallLogItem> list,
                HashMap<Long, CallInfo> mapCallInfo, ContactImageLoader contactImageLoader) {
            this.mInflater = LayoutInflater.from(context);
            data = list;
            mMapCallInfo = mapCallInfo;
            mContext = context;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        /**
         * Returns null until a call button has been tapped. The cast is unchecked, so the stored
         * position must point to an entry.
         */
        public CallLogEntry getSelectedCallLogEntry() {
            if (mSelectedPosition != -1) {
                return (CallLogEntry) data.get(mSelectedPosition);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        /**
         * Returns the saved priority of the entry at this position, or CallInfo.NONE when no
         * CallInfo shares its timestamp. The position must hold an entry, not a section header, or
         * the cast fails.
         */
        public int getPriority(int position) {
            int priority;
            CallLogEntry e = (CallLogEntry) data.get(position);

            if (mMapCallInfo.get(e.mDate) != null) {
                CallInfo info = mMapCallInfo.get(e.mDate);
                priority = info.getPriority();
            } else {
                priority = CallInfo.NONE;
            }

            return priority;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A row is inflated only when there is no recycled view to reuse, and the holder
            // caches the child lookups. txtThirdLine is bound to the secondary view and
            // txtSecondLine to the third view.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_calllog, null);
                holder = new ViewHolder();
                holder.txtFirstLine = (TextView) convertView
                        .findViewById(R.id.main_item_calllog);
                holder.txtThirdLine = (TextView) convertView
                        .findViewById(R.id.secondary_item_calllog);
                holder.txtSecondLine = (TextView) convertView
                        .findViewById(R.id.third_item_calllog);
                holder.imgButton = (ImageButton) convertView
                        .findViewById(R.id.btn_recall);
                holder.avatar = (ImageView) convertView
                        .findViewById(R.id.img_avartar);
                holder.imgPriority = (ImageView) convertView
                        .findViewById(R.id.img_priority_item_calllog);
                holder.linearContent = (LinearLayout) convertView
                        .findViewById(R.id.linear_item_calllog_content);
                holder.linearSectionHeader = (LinearLayout) convertView
                        .findViewById(R.id.linear_item_calllog_section);
                holder.textHeaderSection = (TextView) convertView
                        .findViewById(R.id.txt_header_date_item_calllog);
                holder.imgContent = (ImageView) convertView
                        .findViewById(R.id.img_content_item_calllog);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CallLogItem callLogItem = data.get(position);

            // A recycled row may have shown a picture before, so the picture is hidden first and
            // shown again only when a saved photo decodes.
            holder.imgContent.setVisibility(View.GONE);

            // One layout serves both item kinds. Toggling the two containers turns a recycled row
            // into either a header or an entry.
            if (callLogItem.isSection()) {
                SectionItem section = (SectionItem) callLogItem;

                holder.linearContent.setVisibility(View.GONE);
                holder.linearSectionHeader.setVisibility(View.VISIBLE);
                holder.textHeaderSection.setText(section.getmHeader());

            } else {
                final CallLogEntry e = (CallLogEntry) callLogItem;

                holder.linearSectionHeader.setVisibility(View.GONE);
                holder.linearContent.setVisibility(View.VISIBLE);
                // An empty first line means the entry has a number but no name. The number then
                // appears only on the second line, after the time.
                if (formatLine1(e).equals("")) {
                    holder.txtFirstLine.setVisibility(View.GONE);
                } else {
                    holder.txtFirstLine.setVisibility(View.VISIBLE);
                    holder.txtFirstLine
                            .setText(formatLine1(e));
                }
                // When saved details exist, the row shows the photo from the cache file named by
                // its uid, the priority colour and the message line.
                if (mMapCallInfo.get(e.mDate) != null) {
                    CallInfo info = mMapCallInfo.get(e.mDate);
                    if (!TextUtils.isEmpty(info.getUidPhoto())) {
                        // decodeFile returns null when the file is missing or cannot be decoded,
                        // and in that case the picture stays hidden.
                        Bitmap bm = BitmapFactory.decodeFile(CacheManager.getInstance()
                                .getFile(mContext, info.getUidPhoto()).getAbsolutePath());
                        if (bm != null) {
                            holder.imgContent.setVisibility(View.VISIBLE);
                            holder.imgContent.setImageBitmap(bm);
                        }
                    }
                    holder.txtThirdLine.setVisibility(View.VISIBLE);
                    // Each known priority maps to a colour. Any other value sets the strip to
                    // transparent so a recycled row loses its old colour.
                    if (info.getPriority() == CallInfo.LOW) {
                        holder.imgPriority
                                .setBackgroundColor(getActivity().getResources().getColor(
                                        R.color.bg_priority_low));
                    } else if (info.getPriority() == CallInfo.MEDIUM) {
                        holder.imgPriority
                                .setBackgroundColor(getActivity().getResources().getColor(
                                        R.color.bg_priority_medium));
                    } else if (info.getPriority() == CallInfo.HIGH) {
                        holder.imgPriority
                                .setBackgroundColor(getActivity().getResources().getColor(
                                        R.color.bg_priority_high));
                    } else {
                        holder.imgPriority
                                .setBackgroundColor(getActivity().getResources().getColor(
                                        android.R.color.transparent));
                    }
                    // A saved call with an empty message shows the not-recorded text inside the
                    // message_s format.
                    String msg = String.format(mContext.getString(R.string.message_s),
                            formatMsg(mContext, info));
                    holder.txtThirdLine.setText(msg);
                } else if (e.mName != null) {
                    holder.imgPriority
                            .setBackgroundColor(getActivity().getResources().getColor(
                                    android.R.color.transparent));
                    holder.txtThirdLine.setVisibility(View.GONE);
                } else {
                    holder.imgPriority
                            .setBackgroundColor(getActivity().getResources().getColor(
                                    android.R.color.transparent));
                    holder.txtThirdLine.setVisibility(View.GONE);
                }
                // The enhanced-call map is fetched from the database each time a row is bound. A
                // number that is a key in it gets the enhanced call button style, mirroring the
                // map check in handleCallNumber.
                HashMap<String, String> hashContactUseEC = Dbhelper.getInstance(mContext)
                        .getHashUseEC();

                if (hashContactUseEC.containsKey(PhoneUtils.normalizePhoneNumber(
                        mContext, e.mNumber))) {
                    holder.imgButton
                            .setBackgroundResource(R.drawable.btn_enhanced_call_selector);
                } else {
                    holder.imgButton
                            .setBackgroundResource(R.drawable.btn_call_selector);
                }
                formatLine3(e, holder.txtSecondLine);
                mContactImgLoader.loadPhoto(e.mNumber, holder.avatar);
                // The listener is set again on every bind so a recycled button calls the number of
                // its current entry. The final position is captured for mSelectedPosition.
                holder.imgButton
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                handleCallNumber(e.mNumber, e.mName,
                                        mContactImgLoader.getPhoto(e.mNumber));
                                // Stored after the call is started, for getSelectedCallLogEntry to
                                // read later.
                                mSelectedPosition = position;
                            }
                        });

            }

            return convertView;
        }


        /**
         * Sets a direction icon, then the time as HH:mm followed by two spaces and the number when
         * there is one. For example, a call at 14:05 from 5551234 reads "14:05  5551234". Call
         * types not listed get the missed-call icon.
         */
        private void formatLine3(CallLogEntry e, TextView txtThirdLine) {

            int icon;
            switch (e.mType) {
                case Calls.INCOMING_TYPE:
                    icon = R.drawable.ic_call_incoming;
                    break;

                case Calls.OUTGOING_TYPE:
                    icon = R.drawable.ic_call_outgoing;
                    break;

                case Calls.MISSED_TYPE:
                    icon = R.drawable.ic_call_missed;
                    break;

                default:
                    icon = R.drawable.ic_call_missed;
                    break;
            }

            txtThirdLine.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            // format(Object) takes the long timestamp as milliseconds since the epoch and renders
            // it in the device's default time zone.
            DateFormat df = new SimpleDateFormat("HH:mm");
            String time = df.format(e.mDate);
            if (!TextUtils.isEmpty(e.mNumber)) {
                time += "  " + e.mNumber;
            }
            txtThirdLine.setText(time);
        }


        /**
         * Returns the name if there is one. If both name and number are empty it returns the
         * unknown string. Otherwise it returns an empty string, which makes getView hide the first
         * line.
         */
        private CharSequence formatLine1(CallLogEntry e) {

            if (TextUtils.isEmpty(e.mName)) {
                if (TextUtils.isEmpty(e.mNumber)) {
                    return String.format("%s", getActivity().getString(R.string.unknown));
                } else {
                    return "";
                }
            } else {
                return String.format("%s", e.mName);
            }
        }

        /**
         * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView txtFirstLine;
            TextView txtThirdLine;
            TextView txtSecondLine;
            TextView textHeaderSection;

            ImageButton imgButton;
            ImageView avatar;
            ImageView imgPriority;
            LinearLayout linearContent;
            LinearLayout linearSectionHeader;
            ImageView imgContent;
        }
    }

}
