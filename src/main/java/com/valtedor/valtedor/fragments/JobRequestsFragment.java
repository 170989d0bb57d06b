/*
 * Shows the current user's job requests in a paged, pull-to-refresh list and lets the user accept,
 * start, finish, cancel or extend each job, open its chat or calendar day, and switch an online
 * toggle. getData fetches one page per call through NetworkManager, adds it to the adapter's
 * shared mDataset, then rebuilds that whole list as upcoming or running requests, a header row,
 * and recent past requests. Swipe refresh, load-more and a local "reload" broadcast all lead into
 * getData. A full reload has to reset page, requestsCount, loadedAll and the list together before
 * fetching. Row actions call the server and, on success, change that row's status in place and
 * redraw.
 */
package com.valtedor.valtedor.fragments;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.aspsine.irecyclerview.IRecyclerView;
import com.aspsine.irecyclerview.OnLoadMoreListener;
import com.google.android.gms.maps.model.LatLng;
import com.valtedor.valtedor.MainActivity;
import com.valtedor.valtedor.R;
import com.valtedor.valtedor.components.EventManager;
import com.valtedor.valtedor.components.FragmentInteractionListener;
import com.valtedor.valtedor.networking.NetworkManager;
import com.valtedor.valtedor.networking.models.Event;
import com.valtedor.valtedor.networking.models.JobRequest;
import com.valtedor.valtedor.networking.models.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Hosts the list, the count badge and the online toggle; onTimeSet is required by the listener
 * interface and has an empty body here.
 */
public class JobRequestsFragment extends Fragment implements TimePickerDialog.OnTimeSetListener {
    /**
     * Created in onViewCreated; its public mDataset is the single list that getData, the reload
     * receiver and every row action read and edit.
     */
    JobRequestsAdapter adapter;
    IRecyclerView listView;
    TextView requestsCountTextView;

    /**
     * Set in onAttach and cleared in onDetach; the adapter is handed this value at creation and
     * keeps its own copy.
     */
    private FragmentInteractionListener mListener;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Number of real requests shown in the badge, that is upcoming plus past, never counting the
     * header row; cancelling a job lowers it by one.
     */
    int requestsCount = 0;
    /**
     * Next page to request; it starts at 1 and each successful fetch moves it on by one, so every
     * reload path must set it back to 1.
     */
    int page = 1;
    /**
     * Becomes true once a fetch returns an empty page, which stops the load-more listener from
     * asking for further pages.
     */
    boolean loadedAll = false;

    /**
     * Registered for the local "reload" action from onAttach to onDetach; a "target" extra
     * refreshes one request, while no extra rebuilds the whole list.
     */
    BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only one request is fetched, and it replaces the matching row in place, so the row
            // keeps its position without a full reload.
            if (intent.hasExtra("target")) {
                NetworkManager.getInstance().getJobRequest(intent.getStringExtra("target"), new Callback<JobRequest>() {
                    @Override
                    public void success(JobRequest jobRequest, Response response) {
                        int index = -1;
                        // Rows are matched by id; rows with a null id, such as the header row, are
                        // skipped by the null check. The break ends the loop after the first
                        // match.
                        for (JobRequest req : adapter.mDataset) {
                            if (req.id != null && req.id.equals(jobRequest.id)) {
                                index = adapter.mDataset.indexOf(req);
                                break;
                            }
                        }
                        // A request that is not already in the list is ignored here, so this path
                        // never adds rows; it only removes the old object and inserts the fresh
                        // one at the same index.
                        if (index >= 0) {
                            adapter.mDataset.remove(index);
                            adapter.mDataset.add(index, jobRequest);
                            adapter.notifyDataSetChanged();
                            listView.smoothScrollToPosition(adapter.mDataset.indexOf(jobRequest));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            } else {
                // Same reset as swipe refresh: paging and count start over and the list is emptied
                // before getData loads page 1 again.
                page = 1;
                requestsCount = 0;
                loadedAll = false;
                adapter.mDataset.clear();
                adapter.notifyDataSetChanged();
                getData();
            }
        }
    };

    /**
     * The state shown by the toggle. After a tap it can be ahead of User.currentUser.isOnline
     * until the server answers, and updateOnlineStatus flips it on every call.
     */
    private boolean currentStatus = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_job_requests, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        requestsCountTextView = (TextView) view.findViewById(R.id.requests_count);
        // Hidden until getData has a count greater than zero to show.
        requestsCountTextView.setVisibility(View.INVISIBLE);

        listView = (IRecyclerView) view.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        // mListener is already set at this point because onAttach runs before the view is created.
        adapter = new JobRequestsAdapter(new ArrayList<JobRequest>(), mListener);
        listView.setAdapter(adapter);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Drops every loaded row and paging state so that getData starts from page 1;
                // getData stops the spinner when it succeeds or fails.
                page = 1;
                requestsCount = 0;
                loadedAll = false;
                adapter.mDataset.clear();
                adapter.notifyDataSetChanged();
                getData();
            }
        });

        listView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(View loadMoreView) {
                // More pages are requested only once the list holds more than three rows, header
                // included, and no empty page has come back yet.
                if (adapter.mDataset.size() > 3 && !loadedAll) {
                    getData();
                }
            }
        });

        // First load for this view; later loads come from swipe, load-more or the reload
        // broadcast.
        getData();

        view.findViewById(R.id.notes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        view.findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the settings screen through the host's FragmentInteractionListener.
                mListener.openFragment(SettingsChooseFragment.class);
            }
        });

        view.findViewById(R.id.online_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first so that the new status is the one sent to the server.
                // The local user's isOnline is flipped only once the server confirms; a failure
                // flips the toggle back.
                updateOnlineStatus();

                NetworkManager.getInstance().updateUser(
                        User.currentUser.notificationsEnabled,
                        currentStatus,
                        User.currentUser.phone,
                        User.currentUser.name,
                        new Callback<Object>() {
                            @Override
                            public void success(Object o, Response response) {
                                User.currentUser.isOnline = !User.currentUser.isOnline;
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                if (getView() != null) {
                                    updateOnlineStatus();
                                }
                            }
                        });
            }
        });

        // Set to the opposite of the stored status because the updateOnlineStatus call below flips
        // it. With isOnline true, for example, this sets false and the call turns it back to true,
        // showing "Online ".
        if (User.currentUser != null) {
            currentStatus = !User.currentUser.isOnline;
        }

        // When User.currentUser is null the field keeps its last value and is flipped once; on a
        // first view that means false becomes true.
        updateOnlineStatus();
    }

    /**
     * Fetches the page given by page and merges it into mDataset. Each success rebuilds the whole
     * list: upcoming or running requests sorted by visit time, then, if any exist, one header row
     * and the past requests from the last 12 hours. It also updates the badge and scrolls once to
     * a job named in the arguments.
     */
    private void getData() {
        NetworkManager.getInstance().getJobRequests(page, new Callback<List<JobRequest>>() {
            @Override
            public void success(List<JobRequest> jobRequests, Response response) {
                // The spinner is stopped on both outcomes, whether the load came from a swipe or
                // not.
                swipeContainer.setRefreshing(false);
                // page advances on every success, empty pages included; an empty result also marks
                // the end of paging.
                page += 1;
                loadedAll = jobRequests.size() == 0;

                // Canceled and Finished requests from the server are not added. This filter
                // applies only to the new page, and rows are appended without checking for ids
                // already in the list.
                for (JobRequest jobRequest : jobRequests) {
                    if (jobRequest.getStatus() != JobRequest.JobRequestStatus.Canceled &&
                            jobRequest.getStatus() != JobRequest.JobRequestStatus.Finished) {
                        adapter.mDataset.add(jobRequest);
                    }
                }

                // Takes out the header row left by the previous rebuild so it is not sorted into a
                // group; a new one is added below. The break also ends the iteration right after
                // the removal.
                for (JobRequest request : adapter.mDataset) {
                    if (request.id == null) {
                        adapter.mDataset.remove(request);
                        break;
                    }
                }

                List<JobRequest> news = new ArrayList<JobRequest>();
                List<JobRequest> olds = new ArrayList<JobRequest>();

                // visitAt and ends_at are compared in epoch seconds, so the current time is taken
                // in seconds as well.
                long now = System.currentTimeMillis() / 1000;

                // A request goes to news when its visit has not yet come, or when it has a
                // non-zero ends_at still in the future; otherwise it is kept as old only if
                // visited within 43,200 seconds. With now = 100,000, a visitAt of 90,000 and
                // ends_at 0 is old (10,000 ≤ 43,200), but a visitAt of 50,000 is dropped (50,000 >
                // 43,200).
                for (JobRequest request : adapter.mDataset) {
                    if (request.visitAt >= now) {
                        news.add(request);
                    } else if (request.ends_at != 0 && request.ends_at >= now) {
                        news.add(request);
                    } else {
                        // keep only past requests visited within the last 12 hours
                        if (now - request.visitAt <= 3600 * 12) {
                            olds.add(request);
                        }
                    }
                }

                Collections.sort(olds, new Comparator<JobRequest>() {
                    @Override
                    public int compare(JobRequest lhs, JobRequest rhs) {
                        // Sorts ascending by visit time. The sort is stable, so equal times keep
                        // their order.
                        return Long.compare(lhs.visitAt, rhs.visitAt);
                    }
                });

                // Upcoming and running requests are ordered by visit time as well, so the earliest
                // visit comes first.
                Collections.sort(news, new Comparator<JobRequest>() {
                    @Override
                    public int compare(JobRequest lhs, JobRequest rhs) {
                        return Long.compare(lhs.visitAt, rhs.visitAt);
                    }
                });

                // Requests that fit neither group are lost here; older past requests leave the
                // list at this step.
                adapter.mDataset.clear();
                adapter.mDataset.addAll(news);
                if (olds.size() > 0) {
                    // When there are past requests, a blank JobRequest is placed between the two
                    // groups; rows with a null id are drawn as the "Previous Requests" header.
                    adapter.mDataset.add(new JobRequest());
                    adapter.mDataset.addAll(olds);
                }

                // Counts only the two groups, so the header row added above is left out of the
                // badge.
                requestsCount = news.size() + olds.size();

                if (requestsCount > 0) {
                    requestsCountTextView.setVisibility(View.VISIBLE);
                    requestsCountTextView.setText("" + requestsCount);
                } else {
                    requestsCountTextView.setVisibility(View.INVISIBLE);
                }

                adapter.notifyDataSetChanged();

                // A "jobId" argument scrolls the list to that request after the load; when the id
                // is not in the list, nothing scrolls.
                if (getArguments() != null) {
                    String target = getArguments().getString("jobId");

                    if (target != null) {
                        for (JobRequest request : adapter.mDataset) {
                            if (target.equals(request.id)) {
                                listView.smoothScrollToPosition(adapter.mDataset.indexOf(request));
                                break;
                            }
                        }
                        // The argument is cleared so that later page loads and reloads do not
                        // scroll to it again.
                        getArguments().putString("jobId", null);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure, paging state and the list are left as they were; only the spinner
                // stops.
                swipeContainer.setRefreshing(false);
            }
        });
    }

    /**
     * Flips currentStatus and redraws the toggle. Online shows the "Online " label with the
     * button_bg dot after it, and Offline shows the delete_button_bg dot first and then "Offline".
     * The view must exist, which is why the network failure path checks getView() first.
     */
    private void updateOnlineStatus() {
        currentStatus = !currentStatus;

        // getView() is dereferenced directly, so this must run only while the fragment has a view.
        LinearLayout onlineLayout = (LinearLayout) getView().findViewById(R.id.online_layout);

        TextView online = (TextView) onlineLayout.findViewById(R.id.online);
        View onlineStatus = onlineLayout.findViewById(R.id.online_status);

        // Both children are removed and added back so that their order inside the layout can swap
        // between the two states.
        onlineLayout.removeView(online);
        onlineLayout.removeView(onlineStatus);

        if (currentStatus) {
            online.setText("Online ");
            onlineStatus.setBackgroundResource(R.drawable.button_bg);
            onlineLayout.addView(online, 0);
            onlineLayout.addView(onlineStatus);
        } else {
            online.setText("Offline");
            onlineStatus.setBackgroundResource(R.drawable.delete_button_bg);
            onlineLayout.addView(onlineStatus, 0);
            onlineLayout.addView(online);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends an accept for the request and, on success, marks it Accepted and sets an end time one
     * hour after the visit. A failure changes nothing locally.
     */
    public void acceptJob(final JobRequest jobRequest) {
        NetworkManager.getInstance().acceptJob(jobRequest.id, new Callback<Object>() {
            @Override
            public void success(Object s, Response response) {
                jobRequest.setStatus(JobRequest.JobRequestStatus.Accepted);
                jobRequest.invalidateDateTime();
                // For example, a visitAt of 36,000 gives ends_at = 39,600 seconds. A non-zero
                // ends_at later makes the row show a total and keeps it in the upcoming group
                // until that time.
                jobRequest.ends_at = jobRequest.visitAt + 3600;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }


    /**
     * Throws if the host does not implement FragmentInteractionListener, so a host without it
     * fails at attach time. The reload receiver is registered here and stays active until
     * onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentInteractionListener) {
            mListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // LocalBroadcastManager delivers only broadcasts sent inside this app with the "reload"
        // action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadReceiver,
                new IntentFilter("reload"));
    }

    /**
     * Unregisters the receiver that onAttach registered; the adapter keeps the listener reference
     * it was given at creation.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadReceiver);
    }

    /**
     * Draws two row types from mDataset: job rows (type 1) and one header row (type 2). Row
     * buttons call NetworkManager, then change the bound request's status and redraw the whole
     * list.
     */
    public class JobRequestsAdapter
            extends RecyclerView.Adapter<JobRequestsAdapter.ViewHolder>  {
        private FragmentInteractionListener mListener;
        /**
         * The same list object the fragment fills in getData; the fragment and these row callbacks
         * both edit it directly.
         */
        public List<JobRequest> mDataset;

        public JobRequestsAdapter(List<JobRequest> myDataset, FragmentInteractionListener listener) {
            mDataset = myDataset;
            mListener = listener;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            // create a new view
            View v;
            ViewHolder vh;

            // Type 1 uses the job row layout. Any other type uses the simple search row layout and
            // stores the type as the view's tag, which the ViewHolder constructor reads to bind
            // only the title.
            if (viewType == 1) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.job_list_item, parent, false);
                vh = new ViewHolder((LinearLayout)v);
            } else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_list_item, parent, false);
                // The non-null tag is what makes ViewHolder bind only R.id.text for this layout.
                v.setTag(viewType);
                vh = new ViewHolder((LinearLayout)v);
            }

            return vh;
        }

        /**
         * Binds a header or job row. Holders are reused, so visibility, backgrounds and listeners
         * are all set again on every bind. Listeners read mDataset.get(position) when they are
         * clicked, using the position captured at bind time.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // Header holders bind only titleTv, so this branch touches nothing else.
            if (getItemViewType(position) == 2) {
                holder.titleTv.setText("\n\nPrevious Requests");
            } else {

                // An Accepted or TimeConfirmed request whose ends_at is already past is marked
                // Finished locally during binding, so the switch below draws it as finished. An
                // ends_at of 0 maps to 1970 and so also counts as past.
                if (mDataset.get(position).getStatus() == JobRequest.JobRequestStatus.TimeConfirmed ||
                        mDataset.get(position).getStatus() == JobRequest.JobRequestStatus.Accepted) {
                   Calendar cal = Calendar.getInstance();
                   cal.setTimeInMillis(mDataset.get(position).ends_at * 1000L);

                    Calendar today = Calendar.getInstance();
                    if (cal.getTimeInMillis() < today.getTimeInMillis()) { // if cleaning over
                        mDataset.get(position).setStatus(JobRequest.JobRequestStatus.Finished);
                    }
                }

                // The tag holds the icon this bind asked for, so a load that ends after the row was
                // bound again is dropped; a row without an icon is cleared.
                holder.iconIv.setTag(mDataset.get(position).service.icon);
                if (mDataset.get(position).service.icon != null) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
                    ImageLoader.getInstance().loadImage(mDataset.get(position).service.icon, options,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (!imageUri.equals(holder.iconIv.getTag())) {
                                        return;
                                    }
                                    if (loadedImage != null) {
                                        holder.iconIv.setImageBitmap(loadedImage);
                                    } else {
                                        holder.iconIv.setImageDrawable(null);
                                    }
                                }
                            });
                } else {
                    holder.iconIv.setImageDrawable(null);
                }

                holder.titleTv.setText(mDataset.get(position).service.title);
                String consumerName = "";
                if (mDataset.get(position).consumer != null && mDataset.get(position).consumer.name != null) {
                    consumerName = mDataset.get(position).consumer.name;
                }
                holder.personTv.setText(consumerName);

                holder.startDateTv.setText(mDataset.get(position).dateTime());

                // Splits fractional hours into whole hours and minutes. For example, 2.75 gives 2
                // hours and (165 % 60) = 45 minutes, shown as "2h. 45min.".
                float hoursSpent = mDataset.get(position).hoursSpent;
                final int hours = (int)hoursSpent;
                final int minutes = (int)(hoursSpent * 60 % 60);

                holder.workPeriodTv.setText(hours + "h. " + minutes + "min.");

                // The hourly rate is shown as it is, with no currency formatting beyond the "$"
                // sign.
                holder.priceTv.setText("$" + mDataset.get(position).hourlyRate);
                holder.addressTv.setText(mDataset.get(position).location.address);
                holder.newMessagesTv.setText("" + mDataset.get(position).unreadMessagesCount);


                // Defaults for a recycled holder: cancel is shown and the total is hidden unless a
                // case below shows it again.
                holder.cancelLayout.setVisibility(View.VISIBLE);
                holder.totalLayout.setVisibility(View.GONE);

                // Rows with an end time that are not finished show a running estimate. It uses the
                // span from visitWithTravel() to ends_at in hours, while finished rows bill
                // hoursSpent instead. Rows that are not finished and have ends_at 0 keep the total
                // hidden.
                if (mDataset.get(position).getStatus() != JobRequest.JobRequestStatus.Finished &&
                        mDataset.get(position).ends_at != 0) {
                    holder.totalLayout.setVisibility(View.VISIBLE);
                    // Seconds to hours. A span of 5,400 seconds gives 1.5 hours, and at a rate of
                    // 20 the total shows "$30.00".
                    float billedHours = (mDataset.get(position).ends_at -
                            mDataset.get(position).visitWithTravel()) / 60.0f / 60;
                    holder.total.setText(
                            "$" + String.format("%.02f", mDataset.get(position).hourlyRate * billedHours));
                } else if (mDataset.get(position).getStatus() == JobRequest.JobRequestStatus.Finished) {
                    holder.totalLayout.setVisibility(View.VISIBLE);
                    holder.total.setText(
                            "$" + String.format("%.02f", mDataset.get(position).hourlyRate * hoursSpent));
                }

                // request_time is hidden by default and shown again only by the Started and
                // MoreTimeRequested case.
                holder.dateLayout.findViewById(R.id.request_time).setVisibility(View.GONE);
                holder.actionBtn.setBackgroundResource(R.drawable.job_list_item_button_bg);
                // Sets the button label and section visibility by status; other statuses keep
                // whatever visibility the holder had before.
                switch (mDataset.get(position).getStatus()) {
                    case Accepted:
                        holder.actionBtn.setText("WAITING");

                        holder.dateLayout.setVisibility(View.VISIBLE);
                        holder.workPriceLayout.setVisibility(View.GONE);
                        holder.addressLayout.setVisibility(View.VISIBLE);
                        holder.addressDirectionBtn.setVisibility(View.GONE);
                        break;
                    case Invited:
                        holder.actionBtn.setText("ACCEPT WORK");

                        holder.dateLayout.setVisibility(View.VISIBLE);
                        holder.workPriceLayout.setVisibility(View.GONE);
                        holder.addressLayout.setVisibility(View.VISIBLE);
                        holder.addressDirectionBtn.setVisibility(View.VISIBLE);
                        break;
                    case TimeConfirmed:
                        holder.actionBtn.setText("START JOB");

                        holder.dateLayout.setVisibility(View.VISIBLE);
                        holder.workPriceLayout.setVisibility(View.GONE);
                        holder.addressLayout.setVisibility(View.VISIBLE);
                        holder.addressDirectionBtn.setVisibility(View.GONE);
                        break;
                    case Finished:
                        holder.actionBtn.setText("HOME DONE!");
                        holder.actionBtn.setBackgroundResource(R.drawable.job_list_item_button_bg_finished);

                        holder.workPriceLayout.setVisibility(View.VISIBLE);
                        holder.addressLayout.setVisibility(View.GONE);

                        holder.cancelLayout.setVisibility(View.GONE);
                        break;
                    // Both statuses show the red "Request More Time Pending" label first; for
                    // Started it is overwritten just below, so only MoreTimeRequested keeps it.
                    case MoreTimeRequested:
                    case Started:
                        holder.dateLayout.findViewById(R.id.request_time).setVisibility(View.VISIBLE);
                        holder.dateLayout.findViewById(R.id.request_time).setBackgroundResource(R.drawable.delete_button_bg);
                        ((TextView)holder.dateLayout.findViewById(R.id.request_time)).setText("Request More Time Pending");


                        holder.actionBtn.setText("FINISH JOB");

                        holder.dateLayout.setVisibility(View.VISIBLE);
                        holder.workPriceLayout.setVisibility(View.GONE);
                        holder.addressLayout.setVisibility(View.VISIBLE);
                        holder.addressDirectionBtn.setVisibility(View.GONE);
                        break;
                }

                // Started gets the normal background and a tappable "Request More Time" label.
                if (mDataset.get(position).getStatus() == JobRequest.JobRequestStatus.Started) {
                    holder.dateLayout.findViewById(R.id.request_time).setBackgroundResource(R.drawable.button_bg);
                    ((TextView)holder.dateLayout.findViewById(R.id.request_time)).setText("Request More Time");
                }

                // Routes to the job's coordinates by casting the activity to MainActivity; the
                // button is shown only for Invited rows.
                holder.addressDirectionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LatLng latLng = new LatLng(mDataset.get(position).location.latitude, mDataset.get(position).location.longitude);
                        ((MainActivity)getActivity()).drawRoute(latLng);
                    }
                });

                // The action depends on the status at click time: Invited accepts, TimeConfirmed
                // starts, and Started or MoreTimeRequested finish, each after an "Are you sure?"
                // dialog. Accepted and Finished do nothing.
                holder.actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (mDataset.get(position).getStatus()) {
                            case Invited:
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage("Are you sure?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                acceptJob(mDataset.get(position));
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });

                                builder.create().show();
                                break;
                            case TimeConfirmed:
                                // visitAt is in seconds, so it is scaled to milliseconds before
                                // the date fields are read in the device's time zone.
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(mDataset.get(position).visitAt * 1000L);

                                Calendar today = Calendar.getInstance();

                                // The year, month and day of the month are compared with
                                // today's date.
                                if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                                        cal.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                                        cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {

                                    AlertDialog.Builder startBuilder = new AlertDialog.Builder(getActivity());
                                    startBuilder.setMessage("Are you sure?")
                                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // On success the row becomes Started and an alarm is
                                                    // set for 15 minutes before its ends_at; a failure
                                                    // leaves the status unchanged.
                                                    NetworkManager.getInstance().startJob(mDataset.get(position).id, new Callback<Object>() {
                                                        @Override
                                                        public void success(Object s, Response response) {
                                                            mDataset.get(position).setStatus(JobRequest.JobRequestStatus.Started);
                                                            JobRequestsAdapter.this.notifyDataSetChanged();

                                                            // Uses the fragment's scheduleLocalNotification,
                                                            // which uses a single fixed request code, so
                                                            // starting another job moves the alarm rather than
                                                            // adding a second one.
                                                            scheduleLocalNotification(
                                                                    mDataset.get(position).ends_at,
                                                                    mDataset.get(position).id);
                                                        }

                                                        @Override
                                                        public void failure(RetrofitError error) {

                                                        }
                                                    });
                                                }
                                            })
                                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });

                                    startBuilder.create().show();

                                } else {
                                    AlertDialog.Builder notTodayBuilder = new AlertDialog.Builder(getActivity());
                                    notTodayBuilder.setMessage("The Job start date is not today - please check your calendar.")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });

                                    notTodayBuilder.create().show();
                                }

                                break;
                            case Started:
                            case MoreTimeRequested:
                                // Finishing is allowed from both Started and MoreTimeRequested; on
                                // success the row is marked Finished and redrawn.
                                AlertDialog.Builder finishBuilder = new AlertDialog.Builder(getActivity());
                                finishBuilder.setMessage("Are you sure?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                NetworkManager.getInstance().finishJob(mDataset.get(position).id, new Callback<Object>() {
                                                    @Override
                                                    public void success(Object o, Response response) {
                                                        mDataset.get(position).setStatus(JobRequest.JobRequestStatus.Finished);
                                                        JobRequestsAdapter.this.notifyDataSetChanged();
                                                    }

                                                    @Override
                                                    public void failure(RetrofitError error) {

                                                    }
                                                });
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                            }
                                        });
                                finishBuilder.create().show();
                                break;
                            default:
                                break;
                        }
                    }
                });

                // The unread count is set to zero locally before the chat opens, and the chat gets
                // the job id and the title in upper case.
                holder.messagesCountLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDataset.get(position).unreadMessagesCount = 0;
                        JobRequestsAdapter.this.notifyDataSetChanged();

                        if (mListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("jobId", mDataset.get(position).id);
                            bundle.putString("title", mDataset.get(position).service.title.toUpperCase());
                            mListener.openFragment(ChatFragment.class, bundle);
                        }
                    }
                });

                // Cancels after confirmation. On success it lowers the badge count, removes the
                // matching calendar event and removes the job object itself, not the row at the
                // old position.
                holder.cancelLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("Are you sure?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The job is taken at the tap, as the list may change before
                                        // the answer.
                                        final JobRequest job = mDataset.get(position);
                                        NetworkManager.getInstance().cancelJob(job.id, new Callback<Object>() {
                                            @Override
                                            public void success(Object o, Response response) {
                                                // The badge is hidden once the count reaches zero or
                                                // below, just as getData does.
                                                requestsCount -= 1;

                                                if (requestsCount > 0) {
                                                    requestsCountTextView.setVisibility(View.VISIBLE);
                                                    requestsCountTextView.setText("" + requestsCount);
                                                } else {
                                                    requestsCountTextView.setVisibility(View.INVISIBLE);
                                                }

                                                // Only the first event whose start time equals the
                                                // job's visit time is removed, and the break also
                                                // ends the iteration right after the removal.
                                                for (Event event : EventManager.getInstance().events) {
                                                    if (event.starts_at == job.visitAt) {
                                                        EventManager.getInstance().events.remove(event);
                                                        break;
                                                    }
                                                }

                                                mDataset.remove(job);
                                                JobRequestsAdapter.this.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {

                                            }
                                        });
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                        builder.create().show();
                    }
                });

                // Opens the calendar day of the visit for any status except Invited, after
                // reloading that month's events; the day opens whether the download succeeds or
                // fails.
                holder.dateLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDataset.get(position).getStatus() != JobRequest.JobRequestStatus.Invited) {
                            if (mListener != null) {
                                final Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(mDataset.get(position).visitAt * 1000L);
                                // Only the hour is set to zero; minutes and seconds keep the
                                // visit's values in the date passed on.
                                calendar.set(Calendar.HOUR_OF_DAY, 0);

                                // Calendar.MONTH counts from 0, so one is added; a visit in March
                                // gives MONTH 2 and passes 3.
                                EventManager.getInstance().clear(calendar.get(Calendar.MONTH) + 1);

                                EventManager.getInstance().downloadForDate(calendar.get(Calendar.MONTH) + 1,
                                        calendar.get(Calendar.YEAR), new Callback() {
                                    @Override
                                    public void success(Object result, Response response) {
                                        Bundle bundle = new Bundle();
                                        bundle.putLong("date", calendar.getTimeInMillis());
                                        mListener.openFragment(CalendarDayFragment.class, bundle);
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        Bundle bundle = new Bundle();
                                        bundle.putLong("date", calendar.getTimeInMillis());
                                        mListener.openFragment(CalendarDayFragment.class, bundle);
                                    }
                                });
                            }
                        }
                    }
                });

                // Opens a dialog to ask for more time unless a request is already pending
                // (MoreTimeRequested), so a second request cannot be sent from the row.
                holder.dateLayout.findViewById(R.id.request_time).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDataset.get(position).getStatus() != JobRequest.JobRequestStatus.MoreTimeRequested) {
                            final Dialog d = new Dialog(getActivity());
                            d.setContentView(R.layout.number_dialog);
                            Button cancelButton = (Button) d.findViewById(R.id.button1);
                            Button okButton = (Button) d.findViewById(R.id.button2);
                            final NumberPicker np = (NumberPicker) d.findViewById(R.id.numberPicker1);
                            np.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                            // Picker values 1 to 16 are shown as 15-minute steps, from "15" up to
                            // "240" minutes, and the wheel does not wrap past either end.
                            np.setMinValue(1);
                            np.setMaxValue(16);
                            NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
                                @Override
                                public String format(int value) {
                                    return "" + value * 15;
                                }
                            };
                            np.setFormatter(formatter);
                            np.setWrapSelectorWheel(false);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Converts the picked step to seconds. For example, value 3 is
                                    // shown as "45" and sends 3 × 15 × 60 = 2,700 seconds.
                                    int secs = np.getValue() * 15 * 60;

                                    d.dismiss();

                                    NetworkManager.getInstance().requestMoreTime(mDataset.get(position).id,secs, new Callback<Object>() {
                                        @Override
                                        public void success(Object o, Response response) {
                                            mDataset.get(position).setStatus(JobRequest.JobRequestStatus.MoreTimeRequested);
                                            JobRequestsAdapter.this.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {

                                        }
                                    });
                                }
                            });

                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    d.dismiss();
                                }
                            });
                            d.show();
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A null id marks the header row (type 2); every request with an id is a job row (type
            // 1).
            return mDataset.get(position).id == null ? 2 : 1;
        }

        /**
         * Holds the row's views. Header rows set only titleTv, so every other field stays null for
         * them.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView titleTv;
            public ImageView iconIv;
            public TextView startTimeTv;
            public TextView startDateTv;
            public TextView workPeriodTv;
            public TextView priceTv;
            public TextView addressTv;
            public TextView personTv;
            public TextView newMessagesTv;
            public TextView actionBtn;
            public LinearLayout dateLayout;
            public FrameLayout workPriceLayout;
            public LinearLayout addressLayout;
            public TextView addressDirectionBtn;
            public FrameLayout messagesLayout;
            public LinearLayout messagesCountLayout;
            public LinearLayout cancelLayout;
            public FrameLayout totalLayout;
            public TextView total;


            public ViewHolder(LinearLayout v) {
                super(v);

                // Only header layouts carry a tag, which onCreateViewHolder sets, so the tag
                // decides which set of view ids is looked up.
                if (v.getTag() != null) {
                    titleTv = (TextView) v.findViewById(R.id.text);
                } else {
                    iconIv = (ImageView) v.findViewById(R.id.icon);
                    titleTv = (TextView) v.findViewById(R.id.title);
                    personTv = (TextView) v.findViewById(R.id.person);
                    startTimeTv = (TextView) v.findViewById(R.id.time);
                    startDateTv = (TextView) v.findViewById(R.id.date);
                    workPeriodTv = (TextView) v.findViewById(R.id.work_period);
                    priceTv = (TextView) v.findViewById(R.id.price);
                    addressTv = (TextView) v.findViewById(R.id.address);
                    newMessagesTv = (TextView) v.findViewById(R.id.messages_count);
                    actionBtn = (TextView) v.findViewById(R.id.action);
                    dateLayout = (LinearLayout) v.findViewById(R.id.date_layout);
                    workPriceLayout = (FrameLayout) v.findViewById(R.id.work_price);
                    addressLayout = (LinearLayout) v.findViewById(R.id.address_layout);
                    addressDirectionBtn = (TextView) v.findViewById(R.id.get_direction);
                    messagesLayout = (FrameLayout) v.findViewById(R.id.messages_layout);
                    messagesCountLayout = (LinearLayout)v.findViewById(R.id.count_layout);
                    cancelLayout = (LinearLayout) v.findViewById(R.id.cancel_layout);
                    totalLayout = (FrameLayout) v.findViewById(R.id.total_layout);
                    total = (TextView) v.findViewById(R.id.total);
                }
            }
        }
    }

    /**
     * Sets a wake-up alarm 15 minutes before finishTime, which is given in epoch seconds. For
     * example, 1000 s becomes 1,000,000 ms, minus 900 s. The intent uses fixed request code 99
     * with FLAG_UPDATE_CURRENT, so a later call replaces the pending alarm and its "jobid" extra
     * instead of adding a second one.
     */
    private void scheduleLocalNotification(long finishTime, String jobId) {
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("jobid", jobId);

        PendingIntent broadcast = PendingIntent.getBroadcast(getActivity(), 99, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // finishTime is in epoch seconds; notify 15 minutes before the job ends
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(finishTime * 1000L);
        cal.add(Calendar.SECOND, -(60 * 15));
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
    }

    /**
     * Required by TimePickerDialog.OnTimeSetListener; the picked time is not used.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {

    }
}
