/*
 * Lists the user's services and lets each one be switched on or off and have its hourly rate
 * changed. Rows are backed by the static Service.services list and edit those Service objects in
 * place. If the list was never loaded, onViewCreated asks the server for it, and on success points
 * the adapter at Service.getServices() and refreshes. The success callback reads listView, which
 * is set later in the same method, so it relies on the answer arriving after onViewCreated
 * returns. onDetach sends every service marked as changed back to the server.
 */
package com.valtedor.valtedor.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtedor.valtedor.R;
import com.valtedor.valtedor.components.FragmentInteractionListener;
import com.valtedor.valtedor.networking.NetworkManager;
import com.valtedor.valtedor.networking.models.Service;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ServiceInfoFragment extends Fragment {
    RecyclerView listView;
    private FragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An empty listener makes this layout clickable, so taps on it are consumed instead of
        // reaching the views behind it.
        view.findViewById(R.id.main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The service list is fetched only while the static list is still null; once loaded, every
        // later visit shows the cached objects.
        if (Service.services == null) {
            NetworkManager.getInstance().getUserServices(new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    ((ServiceInfoAdapter)listView.getAdapter()).mDataset = Service.getServices();
                    // Runs only on success; on failure the adapter keeps the list it was built
                    // with, which may be null and then shows no rows.
                    listView.getAdapter().notifyDataSetChanged();
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
        listView = (RecyclerView) view.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list passed here may still be null if the fetch above has not answered; getItemCount
        // treats that as zero rows.
        listView.setAdapter(new ServiceInfoAdapter(Service.getServices()));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.backPressed();
                }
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
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Pushes every service flagged as changed, then clears the flag before the request. If the
        // request fails, the flag is set again, so the edit is resent when the screen is next left.
        if (Service.services != null) {
            for (Service service:Service.services) {
                if (service.changed) {
                    service.changed = false;
                    // Each callback holds its own service, so a failure marks only that service as
                    // changed again.
                    NetworkManager.getInstance().updateUserService(service, new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            service.changed = true;
                        }
                    });
                }
            }
        }
    }


    /**
     * Draws one row per service, with the icon, title, rate and enabled mark, and changes the
     * Service objects directly when a row is edited.
     */
    public class ServiceInfoAdapter extends RecyclerView.Adapter<ServiceInfoAdapter.ViewHolder> {
        public List<Service> mDataset;
        /**
         * The detail section of the one expanded row, and the service it shows; binding follows
         * the service, so the expansion does not move with a recycled view.
         */
        private LinearLayout expandedLayout = null;
        private Service expanded = null;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconIv;
            public TextView titleTv;
            public LinearLayout topLayout;
            public LinearLayout mainLayout;
            public TextView priceTv;
            public ImageButton checkImageBtn;
            public FrameLayout decrementLayout;

            public TextView incrementLayout;
            public TextView upload;


            /**
             * Looks up each child view once when the holder is created.
             */
            public ViewHolder(LinearLayout v) {
                super(v);
                iconIv = (ImageView) v.findViewById(R.id.icon);
                titleTv = (TextView) v.findViewById(R.id.title);
                topLayout = (LinearLayout) v.findViewById(R.id.top_layout);
                mainLayout = (LinearLayout) v.findViewById(R.id.main_layout);
                priceTv = (TextView) v.findViewById(R.id.price);
                checkImageBtn = (ImageButton) v.findViewById(R.id.check);
                decrementLayout = (FrameLayout) v.findViewById(R.id.decrement);
                incrementLayout = (TextView) v.findViewById(R.id.increment);
                upload = (TextView) v.findViewById(R.id.upload);
            }
        }

        public ServiceInfoAdapter(List<Service> myDataset) {
            mDataset = myDataset;
        }

        @Override
        public ServiceInfoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.service_info_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ServiceInfoAdapter.ViewHolder holder, final int position) {
            // The image loads asynchronously into the holder captured here. The tag holds the icon
            // this bind asked for, so a load that ends after the row was bound again is dropped; a
            // row without an icon is cleared.
            holder.iconIv.setTag(mDataset.get(position).icon);
            if (mDataset.get(position).icon != null) {
                // Options are built for each bind and keep the loaded bitmap in the loader's
                // memory cache, so rebinding the same icon can be served from memory.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .build();

                // No target view is passed, so the listener puts the bitmap into the captured
                // holder itself after the tag check.
                ImageLoader.getInstance().loadImage(mDataset.get(position).icon, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (!imageUri.equals(holder.iconIv.getTag())) {
                            return;
                        }
                        // A finished load with no bitmap clears the icon instead of leaving an
                        // earlier one.
                        if (loadedImage != null) {
                            holder.iconIv.setImageBitmap(loadedImage);
                        }
                        else {
                            holder.iconIv.setImageDrawable(null);
                        }
                    }
                });
            }
            else {
                holder.iconIv.setImageDrawable(null);
            }
            holder.titleTv.setText(mDataset.get(position).title);
            // The rate is shown as "$" followed by its plain value, so a rate of 25 reads "$25".
            holder.priceTv.setText("$" + mDataset.get(position).getHourlyRate());
            if (mDataset.get(position).isEnabled()) {
                holder.checkImageBtn.setImageResource(R.drawable.ckecked);
            }
            else {
                holder.checkImageBtn.setImageResource(R.drawable.unceked);
            }
            // Every rebound row is closed unless its service is the one recorded as expanded; this
            // also moves expandedLayout to the view now showing it.
            if (expanded == mDataset.get(position)) {
                holder.mainLayout.setVisibility(View.VISIBLE);
                expandedLayout = holder.mainLayout;
            } else {
                holder.mainLayout.setVisibility(View.GONE);
            }
            // Tapping the mark asks for confirmation first; "No" closes the dialog and leaves the
            // service unchanged.
            holder.checkImageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Are you sure?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The toggle runs only after the user confirms. The setter
                                    // also marks the service changed, which onDetach relies on.
                                    mDataset.get(position).setEnabled(!mDataset.get(position).isEnabled());
                                    // Only this holder's image is updated; the adapter is not
                                    // notified, because the row is already bound to this service.
                                    if (mDataset.get(position).isEnabled()) {
                                        holder.checkImageBtn.setImageResource(R.drawable.ckecked);
                                    }
                                    else {
                                        holder.checkImageBtn.setImageResource(R.drawable.unceked);
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            });
                    // Create the AlertDialog object and show it
                    builder.create().show();
                }
            });
            // Lowers the rate by 5 but not below 5: a rate of 7 becomes 2 and is raised to 5, and
            // a rate of 5 stays 5.
            holder.decrementLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDataset.get(position).setHourlyRate(mDataset.get(position).getHourlyRate() - 5);
                    if (mDataset.get(position).getHourlyRate() < 5) {
                        mDataset.get(position).setHourlyRate(5);
                    }
                    holder.priceTv.setText("$" + mDataset.get(position).getHourlyRate());
                }
            });
            // Raises the rate by 5 with no upper limit and shows the new value right away.
            holder.incrementLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDataset.get(position).setHourlyRate(mDataset.get(position).getHourlyRate() + 5);
                    holder.priceTv.setText("$" + mDataset.get(position).getHourlyRate());
                }
            });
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
            holder.upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        @Override
        public int getItemCount() {
            // mDataset is null until the service list has loaded, and then the list shows no rows.
            return mDataset == null ? 0 :  mDataset.size();
        }
    }
}
