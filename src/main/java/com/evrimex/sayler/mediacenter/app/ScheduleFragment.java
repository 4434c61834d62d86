/*
 * Lists the recording schedule from LibIMC.getRecords and polls it every three seconds while the
 * view exists. Tapping a record opens an action dialog whose cancel and resume choices depend on
 * the record's state, and each action refreshes the list right away. setCaption switches on a
 * dimmed caption layout, and that flag is saved across recreation.
 */
package com.evrimex.sayler.mediacenter.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.Record;
import com.evrimex.sayler.mediacenter.adapter.RecordAdapter;

import java.util.ArrayList;

public class ScheduleFragment extends BaseFragment {
    private static final String EXTRA_CAPTION = "CAPTION";

    private RecordAdapter mRecordAdapter;

    private boolean mCaption = false;
    private ArrayList<Record> mRecords = new ArrayList<>();

    private Handler mHandler = new Handler();
    /**
     * Posted by requestList itself, so each run schedules the next one and polling keeps going
     * until onDestroyView removes it.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            requestList();
        }
    };

    public ScheduleFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
            mCaption = savedInstanceState.getBoolean(EXTRA_CAPTION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scheduler, container, false);

        if (mCaption) {
            // The background is translucent black, with alpha 0x9F.
            view.setBackgroundColor(0x9F000000);
            view.findViewById(R.id.fragment_scheduler_caption).setVisibility(View.VISIBLE);
        }

        ListView listView = (ListView) view.findViewById(R.id.fragment_scheduler_list);

        mRecordAdapter = new RecordAdapter(getActivity(), mRecords);
        listView.setAdapter(mRecordAdapter);
        listView.setOnItemClickListener(this);

        // Fills the list right away and starts the polling cycle.
        requestList();

        listView.setFocusable(true);
        listView.requestFocus();
        listView.setSelection(0);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops polling before the adapter is nulled, since a pending refresh would call
        // notifyDataSetChanged on it.
        mHandler.removeCallbacksAndMessages(null);

        mRecords.clear();
        mRecordAdapter = null;

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(EXTRA_CAPTION, mCaption);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mRecords directly, which is the list the adapter shows.
        final Record item = mRecords.get(position);

        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());

        builder.addDimBehind();
        builder.setTitle(R.string.action);

        // Cancel is offered unless the record is already being canceled or is canceled.
        if (item.state != Record.STATE_CANCEL && item.state != Record.STATE_CANCELED) {
            builder.addItem(R.drawable.ic_action_cancel, R.string.cancel, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LibIMC.cancelRecord(item.id);
                    requestList();
                }
            });
        }

        // Resume is offered for canceled records and for any state at or above STATE_ERROR, so
        // this relies on the error states being ordered after it. Remove is always offered.
        if (item.state == Record.STATE_CANCELED || item.state >= Record.STATE_ERROR) {
            builder.addItem(R.drawable.ic_action_refresh, R.string.resume, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LibIMC.resumeRecord(item.id);
                    requestList();
                }
            });
        }

        builder.addItem(R.drawable.ic_action_remove, R.string.remove, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LibIMC.removeRecord(item.id);
                requestList();
            }
        });

        builder.show();
    }

    @Override
    public int getMenuId() {
        return R.id.nav_scheduler;
    }

    public ScheduleFragment setCaption() {
        mCaption = true;
        return this;
    }

    private void requestList() {
        // Clearing the pending refresh first keeps a single callback queued, even when requestList
        // is called from a dialog action. Each call therefore restarts the three-second wait.
        mHandler.removeCallbacks(mRunnable);

        ArrayList<Record> records = LibIMC.getRecords();

        // A null result keeps the previous list on screen.
        if (records != null) {
            mRecords.clear();
            mRecords.addAll(records);
            mRecordAdapter.notifyDataSetChanged();
        }

        // Refresh the list periodically
        mHandler.postDelayed(mRunnable, 3000);
    }
}
