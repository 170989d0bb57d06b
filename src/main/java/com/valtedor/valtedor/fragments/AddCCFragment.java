/*
 * Shows a form for a payment card and its billing address, and submits it to the server through
 * NetworkManager. When the static card is set, the form opens prefilled and its submit button
 * updates that card by id. Otherwise the same button creates a new card. After a successful
 * request, or after a skip, the fragment either launches MainActivity when hosted by
 * StartActivity, or returns through the host's FragmentInteractionListener. That listener is
 * captured in onAttach and cleared in onDetach, so every navigation path checks it for null first.
 */
package com.valtedor.valtedor.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valtedor.valtedor.MainActivity;
import com.valtedor.valtedor.R;
import com.valtedor.valtedor.StartActivity;
import com.valtedor.valtedor.components.FragmentInteractionListener;
import com.valtedor.valtedor.networking.NetworkManager;
import com.valtedor.valtedor.networking.models.CreditCard;
import com.valtedor.valtedor.networking.models.User;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddCCFragment extends Fragment {

    /**
     * The host activity when it implements FragmentInteractionListener. It is null otherwise or
     * after detach, in which case the listener branches are skipped.
     */
    private FragmentInteractionListener mListener;
    /**
     * Static, so it is shared by all instances and outlives this fragment. A non-null value
     * switches the form into update mode, and nothing in this class resets it to null.
     */
    public static CreditCard card = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_add_cc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Prefills the form from the existing card: the CVV field takes routing_code, the date
        // field takes date_of_birth, and the title and button switch to update wording.
        if (card != null) {
            ((EditText) getView().findViewById(R.id.card_number)).setText(card.number);
            ((EditText) getView().findViewById(R.id.holder)).setText(card.name);
            ((EditText) getView().findViewById(R.id.cvv_number)).setText(card.routing_code);
            ((EditText) getView().findViewById(R.id.date)).setText(card.date_of_birth);
            ((EditText) getView().findViewById(R.id.street)).setText(card.street_address);
            ((EditText) getView().findViewById(R.id.locality)).setText(card.locality);
            ((EditText) getView().findViewById(R.id.region)).setText(card.region);
            ((EditText) getView().findViewById(R.id.postal)).setText(card.postal_code);
            ((TextView) getView().findViewById(R.id.title)).setText("UPDATE PAYMENT DETAILS");
            ((TextView) getView().findViewById(R.id.add_card)).setText("UPDATE");
        }

        // Reads every field at click time through getView(), so the values reflect the user's
        // latest edits rather than the prefilled text.
        view.findViewById(R.id.add_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a field containing only spaces counts as empty in the check
                // below.
                String cardNumber = ((EditText) getView().findViewById(R.id.card_number)).getText().toString().trim();
                String cvvNumber = ((EditText) getView().findViewById(R.id.cvv_number)).getText().toString().trim();
                String holder = ((EditText) getView().findViewById(R.id.holder)).getText().toString().trim();
                String date = ((EditText) getView().findViewById(R.id.date)).getText().toString().trim();
                String street = ((EditText) getView().findViewById(R.id.street)).getText().toString().trim();
                String locality = ((EditText) getView().findViewById(R.id.locality)).getText().toString().trim();
                String region = ((EditText) getView().findViewById(R.id.region)).getText().toString().trim();
                String postal= ((EditText) getView().findViewById(R.id.postal)).getText().toString().trim();

                // All eight fields are required. If any one is empty, a toast is shown and no
                // request is sent.
                if (cardNumber.length() != 0 &&
                        cvvNumber.length() != 0 &&
                        holder.length() != 0 &&
                        date.length() != 0 &&
                        street.length() != 0 &&
                        locality.length() != 0 &&
                        region.length() != 0 &&
                        postal.length() != 0) {

                    // The same card reference that drove the prefill decides between an update,
                    // keyed by card.id, and a create. Both calls take the fields in the same
                    // order.
                    if (card != null) {

                        NetworkManager.getInstance().updateCreditCard(
                                card.id,
                                cardNumber,
                                holder,
                                cvvNumber,
                                date,
                                street,
                                locality,
                                region,
                                postal,
                                new Callback<Object>() {
                                    @Override
                                    public void success(Object o, Response response) {
                                        // Hosted by StartActivity, a successful update launches
                                        // MainActivity with request code 1. Under any other host
                                        // with a listener, it reloads the user and navigates back.
                                        // If neither holds, nothing happens after success.
                                        if (getActivity() instanceof StartActivity) {
                                            getActivity().startActivityForResult(
                                                    new Intent(getActivity(), MainActivity.class), 1);
                                        } else if (mListener != null) {
                                            User.loadUser(getActivity());
                                            mListener.backPressed();
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {

                                    }
                                }
                        );
                    } else {
                        // With no existing card, the form's values are sent as a new card. The
                        // success handling is identical to the update branch.
                        NetworkManager.getInstance().createCreditCard(
                                cardNumber,
                                holder,
                                cvvNumber,
                                date,
                                street,
                                locality,
                                region,
                                postal,
                                new Callback<Object>() {
                                    @Override
                                    public void success(Object o, Response response) {
                                        // Same navigation as the update path: launch MainActivity
                                        // from StartActivity, or reload the user and go back via
                                        // the listener.
                                        if (getActivity() instanceof StartActivity) {
                                            getActivity().startActivityForResult(
                                                    new Intent(getActivity(), MainActivity.class), 1);
                                        } else if (mListener != null) {
                                            User.loadUser(getActivity());
                                            mListener.backPressed();
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {

                                    }
                                }
                        );
                    }

                } else {
                    // Uses the fragment's context for the toast, which is present while the view
                    // is attached and clickable.
                    Toast.makeText(getContext(), R.string.empty_fields, Toast.LENGTH_SHORT).show();
                }
            }
        });

        view.findViewById(R.id.scan_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Skipping sends no request and, unlike a successful submit, does not reload the user
        // before going back.
        view.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof StartActivity) {
                    getActivity().startActivityForResult(new Intent(getActivity(), MainActivity.class), 1);
                } else if (mListener != null) {
                    mListener.backPressed();
                }
            }
        });

        // Tapping the date field opens a picker that starts on today's year, month and day instead
        // of accepting typed input.
        view.findViewById(R.id.date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();

                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        new DatePickerDialog.OnDateSetListener() {
                            // Writes the picked date as year-month-day with two-digit month and
                            // day. For example, month index 0 and day 7 produce a value ending in
                            // -01-07, because the month is shifted up by one and both parts are
                            // zero-padded.
                            @Override
                            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {

                                // monthOfYear is zero-based
                                ((EditText) getView().findViewById(R.id.date)).setText(year + "-" + String.format("%02d", monthOfYear + 1) + "-" + String.format("%02d", dayOfMonth));
                            }
                        },
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                // The dialog is shown through the host activity's FragmentManager under the tag
                // datePicker.
                dpd.show(getActivity().getFragmentManager(), "datePicker");
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stores the context as the listener only when it implements FragmentInteractionListener.
        // Other hosts leave mListener null, so only the StartActivity checks drive navigation.
        if (context instanceof FragmentInteractionListener) {
            mListener = (FragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference on detach means a network callback that arrives afterwards skips
        // the listener branch instead of calling into the departed activity.
        mListener = null;
    }

}
