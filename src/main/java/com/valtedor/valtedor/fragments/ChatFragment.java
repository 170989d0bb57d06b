/*
 * Shows the chat thread for the job whose id arrives in the "jobId" argument, in a RecyclerView
 * backed by the list held in ChatAdapter. getMessages is the single loader: it appends either
 * messages newer than the last item with a server id or an older page before the first item, then
 * re-sorts the whole list by created. It runs when the view is created, after each successful
 * send, on pull-to-refresh (older page) and whenever a local "reload" broadcast arrives while the
 * fragment is attached. Sending shows a local message with no id at once and removes it when the
 * request answers. A global layout listener estimates the soft keyboard height and pads the bottom
 * of the main layout by that amount.
 */
package com.valtedor.valtedor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.valtedor.valtedor.R;
import com.valtedor.valtedor.components.FragmentInteractionListener;
import com.valtedor.valtedor.components.Utils;
import com.valtedor.valtedor.networking.NetworkManager;
import com.valtedor.valtedor.networking.models.JobRequest;
import com.valtedor.valtedor.networking.models.Message;
import com.valtedor.valtedor.networking.models.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChatFragment extends Fragment {

    /**
     * Set when an older-page fetch returns no messages. It only blocks older-page requests from
     * pull-to-refresh; newest fetches always run.
     */
    boolean loadedAll = false;
    /**
     * Input box for the outgoing text; the send button reads it, trims it and clears it.
     */
    EditText message;
    LinearLayout mainLayout;

    /**
     * Each "reload" broadcast triggers a newest fetch, so messages after the last server-backed
     * item are appended.
     */
    BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getMessages(true);
        }
    };

    private SwipeRefreshLayout swipeContainer;
    private FragmentInteractionListener mListener;
    RecyclerView listView;
    ChatAdapter chatAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate your layout here
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeContainer =
                view.findViewById(R.id.swipeContainer);
        mainLayout = view.findViewById(R.id.main_layout);
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        message = view.findViewById(R.id.message);
        message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Passing the same params back makes the layout lay out again, so the global
                // layout listener runs and recomputes the keyboard padding when focus changes.
                mainLayout.setLayoutParams(mainLayout.getLayoutParams());
            }
        });
        listView = view.findViewById(R.id.list_view);

        listView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter's list is the only store of messages; send, getMessages and the callbacks
        // all change it in place and then notify the adapter.
        chatAdapter = new ChatAdapter(new ArrayList<Message>());
        listView.setAdapter(chatAdapter);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.backPressed();
                }
            }
        });

        // A "title" argument is shown as given; otherwise the title comes from the job request's
        // service, and a failed fetch leaves the title view unchanged.
        if (getArguments().getString("title") != null) {
            ((TextView) view.findViewById(R.id.title)).setText(getArguments().getString("title"));
        } else {
            NetworkManager.getInstance().getJobRequest(getArguments().getString("jobId"), new Callback<JobRequest>() {
                @Override
                public void success(JobRequest o, Response response) {
                    ((TextView)view.findViewById(R.id.title)).setText(o.service.title);
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }

        view.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a message of only spaces is never sent and leaves the box
                // untouched.
                String msg = message.getText().toString().trim();
                if (msg.length() > 0) {
                    message.setText("");

                    // The local item has no id, so the lastId scan in getMessages skips it and it
                    // never becomes a fetch cursor.
                    final Message chatItem = new Message();
                    chatItem.content = msg;
                    chatItem.userId = User.currentUser.id;
                    // Stored in seconds, as onBindViewHolder multiplies created by 1000 to get
                    // milliseconds.
                    chatItem.created = System.currentTimeMillis() / 1000;

                    chatAdapter.mDataset.add(chatItem);

                    chatAdapter.notifyDataSetChanged();
                    // Scrolls to the item just added, which is last because it was appended after
                    // the current list.
                    listView.smoothScrollToPosition(chatAdapter.mDataset.size() - 1);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0 );

                    // The raw trimmed text is sent, not the local item; its timestamp is never
                    // sent.
                    NetworkManager.getInstance().sendMessage(getArguments().getString("jobId"), msg, new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {

                            // The placeholder is dropped before the refetch so the server copy of
                            // the message doesn't appear twice. On failure it is dropped too, so
                            // an unsent message is not shown as sent.
                            chatAdapter.mDataset.remove(chatItem);
                            chatAdapter.notifyDataSetChanged();

                            getMessages(true);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            chatAdapter.mDataset.remove(chatItem);
                            chatAdapter.notifyDataSetChanged();
                        }
                    });

                }

            }
        });

        // First load with an empty list: newest is true and lastId stays null.
        getMessages(true);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always asks for the older page before the first item.
                getMessages(false);

            }
        });
    }

    /**
     * Set from inside the layout callback the first time it runs, so onDestroyView can pass the
     * same object to removeOnGlobalLayoutListener.
     */
    ViewTreeObserver.OnGlobalLayoutListener listener;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.getView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        listener = this;
                        // Layout passes can still arrive after the fragment leaves its activity;
                        // without an activity there is no window to measure.
                        if (getActivity() == null) {
                            return;
                        }

                        Rect r = new Rect();
                        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                        // Height of the whole root view, including the area the keyboard covers.
                        int screenHeight = getView().getRootView().getHeight();

                        // r.bottom is the position above soft keypad or device button.
                        // if keypad is shown, the r.bottom is smaller than that before.
                        // Estimated keyboard height: root height minus visible bottom minus the
                        // top inset, minus a 25dp allowance. At density 2: 1920 - 1100 - 50 - 50 =
                        // 720px.
                        int keypadHeight = screenHeight - r.bottom - r.top - (int)(25 * getActivity().getResources().getDisplayMetrics().density);

                        // On devices that report a manufacturer, 2 × 25dp is added back. At
                        // density 2 this adds 100px, turning the 720px example into 820px.
                        if (!Build.MANUFACTURER.equals(Build.UNKNOWN)) {
                            keypadHeight += (int)(25 * getActivity().getResources().getDisplayMetrics().density) * 2;
                        }

                        // Open means more than 15% of the root height: with 1920px the threshold
                        // is 288px, so 820px sets a bottom padding of 820 and anything up to 288
                        // sets it to 0.
                        if (keypadHeight > screenHeight * 0.15) {
                            // keyboard is opened
                            mainLayout.setPadding(0, mainLayout.getPaddingTop(), 0, keypadHeight);
                        } else {
                            // keyboard is closed
                            mainLayout.setPadding(0, mainLayout.getPaddingTop(), 0, 0);
                        }
                    }

                });
    }

    /**
     * newest=true fetches messages after the last item with a server id. newest=false fetches
     * messages before the first item; on an empty list it fetches the newest ones instead.
     */
    private void getMessages(final boolean newest) {
        // Stops the spinner at once when an older page was already empty, so no request is made.
        if (loadedAll && newest == false) {
            swipeContainer.setRefreshing(false);
            return;
        }

        // Taken before the request, so the callback knows whether this was the first fill and
        // whether to scroll.
        final boolean wasEmpty = chatAdapter.mDataset.size() == 0;

        String lastId = null;
        // Walks back from the end to find the newest item that has a server id. For [A(id a), B(id
        // b), local(no id)] lastId becomes "b".
        for (int i = chatAdapter.mDataset.size() - 1; i >= 0; i--) {
            if (chatAdapter.mDataset.get(i).id != null) {
                lastId = chatAdapter.mDataset.get(i).id;
                break;
            }
        }

        // The cursor is the first item's id for an older page on a non-empty list, and lastId in
        // every other case (null when the list is empty).
        NetworkManager.getInstance().getMessages(newest == false && !wasEmpty ? chatAdapter.mDataset.get(0).id : lastId, newest, getArguments().getString("jobId"), new Callback<List<Message>>() {
            @Override
            public void success(List<Message> messages, Response response) {
                // The spinner is stopped on success and on failure, so a pull-to-refresh never
                // stays spinning.
                swipeContainer.setRefreshing(false);
                // Only an older-page fetch tells whether history is exhausted; a newest fetch with
                // no new messages says nothing about older ones.
                if (!newest) {
                    loadedAll = messages.size() == 0;
                }
                chatAdapter.mDataset.addAll(messages);
                // Re-sorts the whole list by created, since older pages are appended at the end.
                // The sort is stable, so equal timestamps keep the order they were added in.
                Collections.sort(chatAdapter.mDataset, new Comparator<Message>() {
                    @Override
                    public int compare(Message lhs, Message rhs) {
                        return Long.compare(lhs.created, rhs.created);
                    }
                });

                chatAdapter.notifyDataSetChanged();
                // Only the first fill scrolls to the bottom, so loading an older page keeps the
                // current scroll position.
                if (wasEmpty) {
                    listView.smoothScrollToPosition(chatAdapter.mDataset.size() - 1);
                }

            }

            @Override
            public void failure(RetrofitError error) {
                swipeContainer.setRefreshing(false);
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionListener, or attaching throws.
        if (context instanceof FragmentInteractionListener) {
            mListener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Registered in onAttach and unregistered in onDetach, so reloads are received only while
        // the fragment is attached.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                reloadReceiver, new IntentFilter("reload"));

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Unregisters the same receiver instance that onAttach registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadReceiver);
    }

    @Override
    public void onDestroyView() {
        // The layout listener is always removed; the keyboard is hidden only when some view has
        // focus.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        // hideSoftInputFromWindow needs the focused view's window token, so the call is made only
        // when a focused view exists.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        super.onDestroyView();
    }

    /**
     * Binds messages to rows in two layouts: view type 1 for messages by the current user and 0
     * for all others.
     */
    public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {
        public List<Message> mDataset;

        public class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Row views found once when the holder is built and reused on every bind.
             */
            public RelativeTimeTextView dateTv;
            public TextView textTv;
            public ImageView profileIv;
            public ViewHolder(LinearLayout v) {
                super(v);
                dateTv = v.findViewById(R.id.date);
                textTv = v.findViewById(R.id.text);
                profileIv = v.findViewById(R.id.profile);
            }
        }

        public ChatAdapter(List<Message> myDataset) {
            mDataset = myDataset;
        }

        @Override
        public ChatAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                         int viewType) {
            // Type 1 from getItemViewType inflates the current user's row layout; any other type
            // inflates the general row layout.
            ViewHolder vh = null;
            // create a new view

            if (viewType == 1) {
                LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_mine_list_item, parent, false);

                vh = new ViewHolder(v);

            } else {
                LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_list_item, parent, false);

                vh = new ViewHolder(v);
            }


            return vh;
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // created holds seconds; the relative time view expects milliseconds.
            holder.dateTv.setReferenceTime(mDataset.get(position).created * 1000);

            // Every bind sets the avatar, placeholder or loaded image, so recycled rows don't keep
            // a previous user's picture. The tag holds the URL this bind asked for, so a late load
            // that ends after the row was bound again is dropped.
            if (mDataset.get(position).hasAvatar) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .build();

                // The URL is built from the sender's userId and the image view's layout width.
                String avatarUrl = Utils.constructAvatarUrl(getActivity(), mDataset.get(position).userId, holder.profileIv.getLayoutParams().width);
                holder.profileIv.setTag(avatarUrl);
                ImageLoader.getInstance().loadImage(avatarUrl, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (!imageUri.equals(holder.profileIv.getTag())) {
                            return;
                        }
                        if (loadedImage != null) {
                            holder.profileIv.setImageBitmap(loadedImage);
                        } else {
                            holder.profileIv.setImageResource(R.drawable.blank_user);
                        }
                    }
                });
            } else {
                holder.profileIv.setTag(null);
                holder.profileIv.setImageResource(R.drawable.blank_user);
            }
            // The text is set on every bind, so a recycled row shows the current message.
            holder.textTv.setText(mDataset.get(position).content);

        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // The item count follows the shared list directly, so every change to it must be
            // followed by a notify call.
            return mDataset.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Compares the sender with User.currentUser.id; this value picks the row layout in
            // onCreateViewHolder.
            return mDataset.get(position).userId.equals(User.currentUser.id) ? 1 : 0;
        }
    }


}
