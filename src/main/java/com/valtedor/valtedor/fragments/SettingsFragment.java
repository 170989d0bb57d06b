/*
 * Drives the account settings screen: it shows the app version, the current user's name, avatar
 * and notification switch, and wires each row to a network call or to navigation through the
 * host's FragmentInteractionListener. All screen state is read from the shared static
 * User.currentUser. updateScreen can run only while the fragment has a view, so it is called at
 * the end of onViewCreated and again after a refetch, which starts when the arguments carry a
 * "target" string. The switch state lives in currentNotesStatus, which updateNotesStatus flips
 * before each redraw, so callers either preset the field to the opposite of the wanted state or
 * rely on the flip to toggle it.
 */
package com.valtedor.valtedor.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtedor.valtedor.R;
import com.valtedor.valtedor.components.FragmentInteractionListener;
import com.valtedor.valtedor.components.TextViewWithFont;
import com.valtedor.valtedor.components.Utils;
import com.valtedor.valtedor.networking.NetworkManager;
import com.valtedor.valtedor.networking.models.CreditCard;
import com.valtedor.valtedor.networking.models.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import pl.aprilapps.easyphotopicker.EasyImage;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsFragment extends Fragment{

    /**
     * Public so other code holding this fragment can reach the avatar view; it is assigned in
     * onViewCreated and is null before that.
     */
    public ImageView profileImageView;

    /**
     * Host activity, cast in onAttach and cleared in onDetach, so every use checks it for null.
     */
    private FragmentInteractionListener mListener;

    /**
     * Mirrors the on/off state drawn by the notification switch; updateNotesStatus toggles it and
     * then rebuilds the row from it.
     */
    private boolean currentNotesStatus = false;

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Reads the installed version name of this app's own package; if the lookup throws,
            // the version text is left as the layout defines it.
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ((TextView)view.findViewById(R.id.version)).setText("Version: " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.backPressed();
                }
            }
        });


        view.findViewById(R.id.edit_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The card is fetched before the edit screen opens and is handed over through
                // static fields of AddCCFragment and EditAccountFragment.
                NetworkManager.getInstance().getCreditCard(new Callback<CreditCard>() {
                    @Override
                    public void success(CreditCard card, Response response) {

                        AddCCFragment.card = card;
                        EditAccountFragment.card = card;
                        // The reply can arrive after onDetach has set mListener to null.
                        if (mListener != null) {
                            mListener.openFragment(EditAccountFragment.class);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // With no card available both static fields are cleared, so the edit
                        // screen still opens but shows no card left over from an earlier fetch.
                        AddCCFragment.card = null;
                        EditAccountFragment.card = null;
                        if (mListener != null) {
                            mListener.openFragment(EditAccountFragment.class);
                        }
                    }
                });
            }
        });

        profileImageView = (ImageView) view.findViewById(R.id.profile_image);
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser opens only when both storage read and camera access are granted at
                // run time.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    EasyImage.openChooserWithGallery(
                            getActivity(), "Choose profile picture",0);
                } else {
                    // If either permission is missing, both are requested together with request
                    // code 333, and the chooser is not opened on this tap.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 333);
                }
            }
        });

        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taken at the tap, as the screen can be left before the answer.
                final Activity activity = getActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Deleting the account asks for confirmation; only Yes sends the request, and No
                // just closes the dialog.
                builder.setMessage("Are you sure?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                NetworkManager.getInstance().deleteUser(new Callback<Object>() {
                                    @Override
                                    public void success(Object o, Response response) {
                                        // On a successful delete the hosting activity reports
                                        // RESULT_OK to its caller and closes.
                                        activity.setResult(Activity.RESULT_OK);
                                        activity.finish();
                                    }

                                    // A failed delete leaves the screen unchanged and shows no
                                    // message.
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

        view.findViewById(R.id.notes_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The toggle is flipped locally before the request, so currentNotesStatus already
                // holds the value being sent; on failure it is flipped back.
                updateNotesStatus();
                // Only the notification flag changes; online state, phone and name are sent back
                // unchanged from the cached user.
                NetworkManager.getInstance().updateUser(currentNotesStatus, User.currentUser.isOnline, User.currentUser.phone, User.currentUser.name ,new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        // Flips the cached flag rather than assigning it, which brings it into
                        // line with currentNotesStatus as long as the two agreed before the tap.
                        User.currentUser.notificationsEnabled = !User.currentUser.notificationsEnabled;
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // The view check matters because updateNotesStatus dereferences getView(),
                        // and the reply may come after the view is destroyed.
                        if (getView() != null) {
                            updateNotesStatus();
                        }
                    }
                });
            }
        });

        view.findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.openFragment(HistoryFragment.class);
                }
            }
        });

        view.findViewById(R.id.service_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.openFragment(ServiceInfoFragment.class);
                }
            }
        });

        view.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is signalled by a local broadcast whose action is the package name plus
                // ".logout"; only receivers registered with LocalBroadcastManager in this process
                // get it.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(getActivity().getPackageName() + ".logout"));

            }
        });

        updateScreen();

        // A "target" argument makes the screen refetch the user from the server and redraw when
        // the reply arrives, after the immediate draw from cached data.
        if(getArguments() != null && getArguments().getString("target") != null)
        {
            NetworkManager.getInstance().getUser(new Callback<Object>() {
                @Override
                public void success(Object object, Response response) {

                    // Re-reads the user from preferences, which assumes the network layer saved
                    // the fetched user there; the screen is redrawn only while it has a view.
                    User.loadUser(NetworkManager.context);
                    if (getView() != null) {
                        updateScreen();
                    }

                }

                @Override
                public void failure(RetrofitError error) {

                }
            });

        }
    }


    /**
     * Redraws name, avatar and notification switch from User.currentUser; it needs a live view and
     * a loaded current user, since both are dereferenced without checks.
     */
    private void updateScreen()
    {
        // Preset to the inverse because updateNotesStatus flips it at the end: with notifications
        // enabled this stores false, and the flip makes it true.
        currentNotesStatus = !User.currentUser.notificationsEnabled;
        ((TextViewWithFont)getView().findViewById(R.id.name)).setText(User.currentUser.name);


        // Without an avatar the image view keeps whatever it already shows.
        if(User.currentUser.hasAvatar)
        {




            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .build();

            // The avatar URL is built for the view's layout width in pixels, and the image loader
            // keeps the bitmap in its memory cache.
            ImageLoader.getInstance().loadImage(Utils.constructAvatarUrl(getActivity(), User.currentUser.id, profileImageView.getLayoutParams().width),options,new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {



                    if(loadedImage != null)
                    {
                        profileImageView.setImageBitmap(loadedImage);
                    }
                    else
                    {
                        // A load that completes with no bitmap falls back to the blank user
                        // drawable.
                        profileImageView.setImageResource(R.drawable.blank_user);
                    }
                }
            });
        }


        updateNotesStatus();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentInteractionListener; any other context fails at attach
        // time.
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
     * Toggles currentNotesStatus and rebuilds the switch row to match it.
     */
    private void updateNotesStatus()
    {


        currentNotesStatus = !currentNotesStatus;



        LinearLayout notesLayout = (LinearLayout)getView().findViewById(R.id.notes_layout);
        TextView notesTextView = (TextView)notesLayout.findViewById(R.id.notes);
        View notesStatus = notesLayout.findViewById(R.id.notes_status);

        // Both children are removed and added back so their order changes: On puts the text before
        // the indicator, Off puts the indicator first, which moves the indicator to the other end
        // of the row.
        notesLayout.removeView(notesTextView);
        notesLayout.removeView(notesStatus);

        if(currentNotesStatus)
        {
            // The trailing space gives "On " the same three characters as "Off".
            notesTextView.setText("On ");
            notesStatus.setBackgroundResource(R.drawable.button_bg);
            notesLayout.addView(notesTextView, 0);
            notesLayout.addView(notesStatus);
        }
        else
        {
            notesTextView.setText("Off");
            notesStatus.setBackgroundResource(R.drawable.delete_button_bg);
            notesLayout.addView(notesStatus,0);
            notesLayout.addView(notesTextView);
        }



    }
}
