/*
 * Lets the signed-in user edit their name and phone and add or update a payment card, all
 * prefilled from User.currentUser and the static card. Saving the profile validates three fields
 * and calls updateUser. On success it stores the new values on User.currentUser, refreshes the
 * name shown by a SettingsFragment still in the fragment manager, and goes back. The card form
 * calls updateCreditCard when a card is set and createCreditCard otherwise. On success it either
 * starts MainActivity, when hosted by StartActivity, or reloads the user and goes back. Tapping
 * the profile image opens an image chooser once storage and camera permissions are granted, and
 * otherwise asks for them.
 */
package com.valtedor.valtedor.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtedor.valtedor.MainActivity;
import com.valtedor.valtedor.R;
import com.valtedor.valtedor.StartActivity;
import com.valtedor.valtedor.components.FragmentInteractionListener;
import com.valtedor.valtedor.components.TextViewWithFont;
import com.valtedor.valtedor.components.Utils;
import com.valtedor.valtedor.networking.NetworkManager;
import com.valtedor.valtedor.networking.models.CreditCard;
import com.valtedor.valtedor.networking.models.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

import pl.aprilapps.easyphotopicker.EasyImage;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EditAccountFragment extends Fragment {


    private FragmentInteractionListener mListener;
    /**
     * Static, so it is shared by every instance. A non-null card at view creation prefills the
     * form, relabels the button and makes submit update that card's id instead of creating one.
     */
    public static CreditCard card = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate your layout here
        return inflater.inflate(R.layout.fragment_edit_account, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.backPressed();
                }
            }
        });

        // Splits on single spaces and uses only the first two parts: "Ann Marie Lee" shows "Ann"
        // and "Marie", and "Ann" alone leaves the surname box as laid out.
        String[] names = User.currentUser.name.split(" ");
        ((EditText)view.findViewById(R.id.name_field)).setText(names[0]);
        if (names.length > 1) {
            ((EditText)view.findViewById(R.id.surname_field)).setText(names[1]);
        }

        ((EditText)view.findViewById(R.id.phone_field)).setText(User.currentUser.phone);

        profileImageView = view.findViewById(R.id.profile_image);

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both permissions must be granted to open the chooser. Otherwise both are
                // requested with code 333, and the user must tap again after granting.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    EasyImage.openChooserWithGallery(getActivity(), "Choose profile picture", 0);
                } else {
                    ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 333);
                }

            }
        });

        // Without an avatar no load is made and the image view keeps its layout default.
        if (User.currentUser.hasAvatar) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .build();

            // The URL is sized to the view's layout width, and a null bitmap shows the blank user
            // image.
            ImageLoader.getInstance().loadImage(Utils.constructAvatarUrl(getActivity(), User.currentUser.id, profileImageView.getLayoutParams().width), options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        profileImageView.setImageBitmap(loadedImage);
                    } else {
                        profileImageView.setImageResource(R.drawable.blank_user);
                    }
                }
            });
        }


        view.findViewById(R.id.create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String fname = ((EditText)view.findViewById(R.id.name_field)).getText().toString().trim();
                String lastname = ((EditText)view.findViewById(R.id.surname_field)).getText().toString().trim();
                final String phone = ((EditText)view.findViewById(R.id.phone_field)).getText().toString().trim();

                // First name, surname and phone are all required; an empty one shows a toast and
                // sends nothing.
                if (fname.length() == 0 || phone.length() == 0 || lastname.length() == 0) {
                    Toast.makeText(getContext(), R.string.empty_fields, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Rebuilt with one space, the same format that the split above reads back.
                final String name = fname + " " + lastname;

                // Taken at the tap, as the screen can be left before the answer.
                final FragmentActivity activity = getActivity();
                NetworkManager.getInstance().updateUser(User.currentUser.notificationsEnabled, User.currentUser.isOnline, phone, name, new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        // Local values change only after the server accepts. Failure does nothing,
                        // so the screen stays open with the edits.
                        User.currentUser.name = name;
                        User.currentUser.phone = phone;

                        // Updates the visible name on a SettingsFragment tagged with its class
                        // name, when one is still in the fragment manager with a view.
                        SettingsFragment fragment = (SettingsFragment)activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
                        // The name is updated only when such a fragment is found and has a view.
                        if (fragment != null && fragment.getView() != null) {
                            ((TextViewWithFont)fragment.getView().findViewById(R.id.name)).setText(User.currentUser.name);
                        }

                        if (mListener != null) {
                            mListener.backPressed();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });


            }
        });

        // Fills the card form from the static card's fields, in the same order submit reads them
        // back.
        if (card != null) {
            ((EditText)getView().findViewById(R.id.card_number)).setText(card.number);
            ((EditText)getView().findViewById(R.id.holder)).setText(card.name);
            ((EditText)getView().findViewById(R.id.cvv_number)).setText(card.routing_code);
            ((EditText)getView().findViewById(R.id.date)).setText(card.date_of_birth);
            ((EditText)getView().findViewById(R.id.street)).setText(card.street_address);
            ((EditText)getView().findViewById(R.id.locality)).setText(card.locality);
            ((EditText)getView().findViewById(R.id.region)).setText(card.region);
            ((EditText)getView().findViewById(R.id.postal)).setText(card.postal_code);
            ((TextView)getView().findViewById(R.id.add_card)).setText("UPDATE PAYMENT DETAILS");
        }

        view.findViewById(R.id.add_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String cardNumber = ((EditText)getView().findViewById(R.id.card_number)).getText().toString().trim();
                String cvv = ((EditText)getView().findViewById(R.id.cvv_number)).getText().toString().trim();
                String holder = ((EditText)getView().findViewById(R.id.holder)).getText().toString().trim();
                String date = ((EditText)getView().findViewById(R.id.date)).getText().toString().trim();
                String street = ((EditText)getView().findViewById(R.id.street)).getText().toString().trim();
                String locality = ((EditText)getView().findViewById(R.id.locality)).getText().toString().trim();
                String region = ((EditText)getView().findViewById(R.id.region)).getText().toString().trim();
                String postal = ((EditText)getView().findViewById(R.id.postal)).getText().toString().trim();

                // All eight card fields are required; any empty one shows a toast and makes no
                // request.
                if (cardNumber.length() == 0 || cvv.length() == 0 || holder.length() == 0 || date.length() == 0 || street.length() == 0 || locality.length() == 0 || region.length() == 0 || postal.length() == 0) {
                    Toast.makeText(getContext(), R.string.empty_fields, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The id is taken from the static card when submit is tapped, so which request is
                // made depends on card at that moment.
                if (card != null) {
                    NetworkManager.getInstance().updateCreditCard(card.id, cardNumber, holder, cvv, date, street, locality, region, postal, new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            // Under StartActivity success starts MainActivity with request code 1.
                            // Otherwise it reloads the user and goes back, but only while a
                            // listener is attached.
                            if ((getActivity() instanceof StartActivity)) {
                                getActivity().startActivityForResult(new Intent(getActivity(), MainActivity.class), 1);
                            } else {
                                if (mListener != null) {
                                    User.loadUser(getActivity());
                                    mListener.backPressed();
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                } else {
                    // Creates a new card from the same eight fields; its success path matches the
                    // update path.
                    NetworkManager.getInstance().createCreditCard(cardNumber, holder, cvv, date, street, locality, region, postal, new Callback<Object>() {
                        @Override
                        public void success(Object o, Response response) {
                            if ((getActivity() instanceof StartActivity)) {
                                getActivity().startActivityForResult(new Intent(getActivity(), MainActivity.class), 1);
                            } else {
                                if (mListener != null) {
                                    User.loadUser(getActivity());
                                    mListener.backPressed();
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                }

            }
        });


        view.findViewById(R.id.date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar now = Calendar.getInstance();
                // The picker opens on today's date, taken from the device calendar.
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            // Written as year-MM-dd with zero-padded parts: monthOfYear 2 and day
                            // 5 give "-03-05".
                            @Override
                            public void onDateSet(DatePickerDialog view, int year,int monthOfYear,int dayOfMonth) {

                                // monthOfYear is zero-based
                                ((EditText)getView().findViewById(R.id.date)).setText(year + "-" + String.format("%02d", monthOfYear + 1) + "-" +  String.format("%02d", dayOfMonth));
                            }
                        },
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                // Shown with the activity's platform fragment manager under the tag "datePicker".
                dpd.show(getActivity().getFragmentManager(), "datePicker");

            }
        });


    }

    /**
     * Assigned in onViewCreated and used by both the avatar load and the chooser click.
     */
    public ImageView profileImageView;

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
        // Cleared on detach, so the callbacks that go back skip that step after the fragment has
        // left.
        mListener = null;
    }

}
