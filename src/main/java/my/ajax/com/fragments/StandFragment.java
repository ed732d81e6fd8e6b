/*
 * Shows a list of CommandStateInfostrada rows loaded from the server, with an ad banner chosen by
 * device type. onViewCreated binds the views, adds the banner, hands the row list to a
 * TableListAdapter and queues one GetInfoStradaRequest tagged with the fragment, then shows the
 * progress view. InfoStradaListener either refills that same list and notifies the adapter or
 * shows a toast, and in both cases hides the progress view. onDestroyView cancels the request.
 */
package my.ajax.com.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import my.ajax.com.R;
import my.ajax.com.adapters.TableListAdapter;
import my.ajax.com.application.AjaxApplication;
import my.ajax.com.banners.Banners;
import my.ajax.com.models.CommandStateInfostrada;
import my.ajax.com.network.RequestQueueProvider;
import my.ajax.com.network.requests.GetInfoStradaRequest;

public class StandFragment extends BaseFragment {
    private static final String TAG = StandFragment.class.getSimpleName();

    private RequestQueue mRequestQueue;

    private InfoStradaListener mInfoStradaListener;

    private ListView mListView;
    private View mProgressView;

    /**
     * Read from the isTablet resource; it only picks which ad unit Banners gets.
     */
    private boolean mIsTablet;

    /**
     * Created with the fragment and handed to the adapter, so the listener fills this list in
     * place.
     */
    private ArrayList<CommandStateInfostrada> mCommandStateInfostradaArrayList = new ArrayList<>();
    private TableListAdapter mTableListAdapter;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public StandFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.stand_table_infostrada, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initComponents(view);

        // Null when the layout has no image_progress view; the same check guards every use.
        if (this.mProgressView != null) {
            this.mProgressView.setVisibility(View.VISIBLE);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AjaxApplication) getActivity().getApplication())
                .sendScreenEvent(getResources().getString(R.string.stand_fragment));
    }

    @Override
    public void onDestroyView() {
        // The answer fills this view and needs the fragment attached, so it is dropped with the view.
        mRequestQueue.cancelAll(this);
        super.onDestroyView();
    }

    private void initComponents(View view) {
        /* Volley Init */
        this.mInfoStradaListener = new InfoStradaListener();
        // The queue must be set before initList, which adds the request to it.
        mRequestQueue = RequestQueueProvider.getInstance(getContext()).getRequestQueue();

        this.mIsTablet = getResources().getBoolean(R.bool.isTablet);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.unibetBottom);
        if (mIsTablet) {
            layout.addView(Banners.getAdView(getActivity().getApplicationContext(), "YOUR_STAND_TABLET_AD_UNIT_ID"));
        } else {
            layout.addView(Banners.getAdView(getActivity().getApplicationContext(), "YOUR_STAND_AD_UNIT_ID"));
        }

        this.mListView = (ListView) view.findViewById(R.id.table_listview);
        this.mProgressView = view.findViewById(R.id.image_progress);

        initList();
    }

    private void initList() {
        this.mTableListAdapter = new TableListAdapter(getActivity(), mCommandStateInfostradaArrayList);
        this.mListView.setAdapter(mTableListAdapter);

        // Tagged with the fragment so cancelAll(this) in onDestroyView drops it; one request is
        // made per view creation, with no retry here.
        mRequestQueue.add(new GetInfoStradaRequest(this.mInfoStradaListener, this.mInfoStradaListener)).setTag(this);
    }

    private class InfoStradaListener implements Response.Listener<ArrayList<CommandStateInfostrada>>, Response.ErrorListener {

        public InfoStradaListener() {
            super();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A missing connection gets a fixed message; any other failure shows Volley's own
            // message.
            if (error instanceof NoConnectionError) {
                Toast.makeText(getContext(), getResources().getString(R.string.no_internet_connection),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
            if (mProgressView != null) {
                mProgressView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onResponse(ArrayList<CommandStateInfostrada> response) {
            // Clearing first makes each answer replace the rows rather than add to them: a second
            // answer of 18 rows leaves 18, not 36.
            mCommandStateInfostradaArrayList.clear();
            mCommandStateInfostradaArrayList.addAll(response);
            mTableListAdapter.notifyDataSetChanged();

            if (mProgressView != null) {
                mProgressView.setVisibility(View.GONE);
            }
        }
    }
}
