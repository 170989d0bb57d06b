/*
 * Shows the user's payout history as a paged list loaded from NetworkManager, with pull-to-refresh
 * and load-more at the end of the list. The fields page and loadedAll are shared by the refresh
 * listener, the load-more listener and getData. A refresh resets both and clears the rows before
 * asking for page 1. Load-more asks for the next page only when more than three rows are shown and
 * no empty page has been seen. Each accepted answer advances page and appends rows, and the first
 * one also scrolls to a payout named by the "payoutId" argument. The nested adapter draws each
 * payout and keeps at most one row's detail section open.
 */
package com.valtedor.valtedor.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aspsine.irecyclerview.IRecyclerView;
import com.aspsine.irecyclerview.OnLoadMoreListener;
import com.valtedor.valtedor.R;
import com.valtedor.valtedor.components.FragmentInteractionListener;
import com.valtedor.valtedor.components.Utils;
import com.valtedor.valtedor.networking.NetworkManager;
import com.valtedor.valtedor.networking.models.Payout;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HistoryFragment extends Fragment {
    IRecyclerView listView;
    HistoryAdapter historyAdapter;
    /**
     * Set in onAttach and cleared in onDetach, so every use checks it for null.
     */
    private FragmentInteractionListener mListener;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Number of the next page to request; it starts at 1, each accepted answer adds one, and a
     * refresh puts it back to 1.
     */
    int page = 1;
    /**
     * Becomes true when an accepted page comes back empty, and blocks load-more until a refresh
     * clears it.
     */
    boolean loadedAll = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An empty listener still makes this layout clickable, so taps on it are consumed here
        // instead of passing to the views behind it.
        view.findViewById(R.id.main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        listView = (IRecyclerView) view.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with no rows; the getData call at the end of this method fills it.
        historyAdapter = new HistoryAdapter(new ArrayList<Payout>());
        listView.setAdapter(historyAdapter);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.backPressed();
                }
            }
        });

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Resetting page first also discards any load-more answer still in flight: if a
                // request for page 3 is pending, its answer sees requested 3 against page 1 and is
                // dropped.
                page = 1;
                loadedAll = false;
                historyAdapter.mDataset.clear();
                historyAdapter.notifyDataSetChanged();
                getData();
            }
        });
        listView.setOnLoadMoreListener(new OnLoadMoreListener() {

            @Override
            public void onLoadMore(View loadMoreView) {
                // With three or fewer rows, reaching the end does not fetch again, so a short or
                // still-empty first page triggers no extra request.
                if (historyAdapter.mDataset.size() > 3 && !loadedAll) {
                    getData();
                }
            }
        });
        getData();
    }

    /**
     * Requests the current page and appends its results. When requests overlap, for example a
     * refresh during load-more, an answer for a page other than the one now expected is dropped.
     */
    private void getData() {
        final int requested = page;
        NetworkManager.getInstance().getPayouts(page, new Callback<List<Payout>>() {
            @Override
            public void success(List<Payout> payouts, Response response) {
                // This also removes duplicates: if two load-more calls both ask for page 2, the
                // first answer moves page to 3 and the second is ignored.
                if (requested != page) {
                    return;
                }
                // Stops the refresh spinner for every accepted answer, including answers to
                // load-more requests.
                swipeContainer.setRefreshing(false);
                page++;
                // An empty page marks the end of the history; a non-empty page keeps or clears the
                // flag as false.
                loadedAll = payouts.size() == 0;
                historyAdapter.mDataset.addAll(payouts);
                historyAdapter.notifyDataSetChanged();
                // Only rows loaded so far are searched for the requested payout.
                if (getArguments() != null) {
                    String payoutId = getArguments().getString("payoutId");
                    if (payoutId != null) {
                        for (Payout payout:historyAdapter.mDataset) {
                            if (payout.id.equals(payoutId)) {
                                listView.smoothScrollToPosition(historyAdapter.mDataset.indexOf(payout));
                                break;
                            }
                        }
                        // The argument is cleared even if the id was not found, so only the first
                        // accepted page is ever searched and later pages or refreshes do not
                        // scroll.
                        getArguments().putString("payoutId", null);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure page and rows stay as they were, so the next refresh or load-more
                // asks for the same page again.
                swipeContainer.setRefreshing(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionListener; any other host makes
        // attaching throw.
        if (context instanceof FragmentInteractionListener) {
            mListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The fragment changes mDataset directly and then calls notifyDataSetChanged; the adapter
     * never copies the list.
     */
    public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
        public List<Payout> mDataset;
        /**
         * The detail section of the one expanded row, and the payout it shows; binding follows the
         * payout, so the expansion does not move with a recycled view.
         */
        private LinearLayout expandedLayout = null;
        private Payout expanded = null;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView dateTv;
            public TextView statusTv;
            public FrameLayout topLayout;
            public LinearLayout mainLayout;
            public TextView priceTv;
            public TextView bigPriceTv;
            public TextView report;
            public ImageView ccBrand;
            public TextView ccTail;
            /**
             * Looks up each child view once so binding does not search the row layout again.
             */
            public ViewHolder(LinearLayout v) {
                super(v);
                dateTv = (TextView) v.findViewById(R.id.date);
                statusTv = (TextView) v.findViewById(R.id.status);
                topLayout = (FrameLayout) v.findViewById(R.id.top_layout);
                mainLayout = (LinearLayout) v.findViewById(R.id.main_layout);
                priceTv = (TextView) v.findViewById(R.id.price);
                bigPriceTv = (TextView) v.findViewById(R.id.big_price);
                report = (TextView) v.findViewById(R.id.report);
                ccBrand = (ImageView) v.findViewById(R.id.cc_brand);
                ccTail = (TextView) v.findViewById(R.id.cc_tail);
            }
        }

        public HistoryAdapter(List<Payout> myDataset) {
            mDataset = myDataset;
        }

        @Override
        public HistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.history_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final HistoryAdapter.ViewHolder holder, final int position) {
            holder.dateTv.setText(""+mDataset.get(position).getDate());
            // The amount is shown with two decimals, so 12.5 becomes "$12.50"; the same text goes
            // into the short and the large price view.
            holder.priceTv.setText("$"+String.format("%.2f", mDataset.get(position).amount));
            holder.bigPriceTv.setText("$"+String.format("%.2f", mDataset.get(position).amount));
            // Every rebound row collapses unless its payout is the one recorded as expanded.
            if (expanded == mDataset.get(position)) {
                holder.mainLayout.setVisibility(View.VISIBLE);
                // Points expandedLayout at whichever view now shows the expanded payout, so the
                // next click collapses the right view.
                expandedLayout = holder.mainLayout;
            } else {
                holder.mainLayout.setVisibility(View.GONE);
            }
            // Only ON_HOLD and PAID set the label; any other status keeps whatever text and
            // background the view had from its last bind.
            switch (mDataset.get(position).getStatus()) {
                case ON_HOLD: {
                    holder.statusTv.setText("ON HOLD");
                    holder.statusTv.setBackgroundResource(R.drawable.delete_button_bg);
                    break;
                }
                case PAID: {
                    holder.statusTv.setText("PAYED");
                    holder.statusTv.setBackgroundResource(R.drawable.button_bg);
                    break;
                }
            }
            // A result above zero means a drawable exists for this brand; otherwise the image is
            // cleared so a reused view does not show an earlier row's brand.
            if (Utils.resourceForCCBrand(mDataset.get(position).ccBrand) > 0) {
                holder.ccBrand.setImageResource(Utils.resourceForCCBrand(mDataset.get(position).ccBrand));
            } else {
                holder.ccBrand.setImageBitmap(null);
            }
            holder.ccTail.setText(mDataset.get(position).ccTail);
            // Tapping the top of a row opens its details and closes the previous ones; tapping the
            // row that is already open does nothing.
            holder.topLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expanded != mDataset.get(position)) {
                        if (expandedLayout != null) {
                            expandedLayout.setVisibility(View.GONE);
                        }
                        holder.mainLayout.setVisibility(View.VISIBLE);
                        expandedLayout = holder.mainLayout;
                        expanded = mDataset.get(position);
                    }
                }
            });
            holder.report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the viewer address by adding the payout's invoice address as the url
                    // parameter, then hands it to any app that handles ACTION_VIEW.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.google.com/gview?embedded=true&url=" + NetworkManager.getInstance().invoiceUrl(mDataset.get(position).id)));
                    startActivity(browserIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }
    }

}
