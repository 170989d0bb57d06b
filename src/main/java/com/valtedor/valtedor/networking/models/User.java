/*
 * Gson model of an account, with the signed-in account held in the static currentUser. saveUser
 * stores a JSON string in the app's private preferences, named after the package, under the key
 * "user", and loadUser parses that string back into currentUser.
 */
package com.valtedor.valtedor.networking.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class User {

    private static String USERKEY = "user";

    @SerializedName("id")
    public String id;

    @SerializedName("has_avatar")
    public boolean hasAvatar;

    @SerializedName("name")
    public String name;

    @SerializedName("cc_brand")
    public String ccBrand;

    @SerializedName("cc_tail")
    public String ccTail;

    @SerializedName("notifications_enabled")
    public boolean notificationsEnabled;

    @SerializedName("phone")
    public String phone;

    @SerializedName("is_online")
    public boolean isOnline;

    @SerializedName("terms_accepted")
    public boolean terms_accepted;

    @SerializedName("id_verified")
    public boolean idVerified;

    @SerializedName("phone_verified")
    public boolean phoneVerified;

    public static User currentUser = null;

    /**
     * Takes an already serialized string and leaves currentUser unchanged.
     */
    public  static void saveUser(String serializedUser, Context context)
    {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(USERKEY, serializedUser);
        // commit writes synchronously and returns only after the write finishes.
        editor.commit();
    }

    public static void loadUser(Context context)
    {

        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String serializedUser = settings.getString(USERKEY, null);
        // When nothing is stored, currentUser keeps its previous value, which may be null.
        if(serializedUser != null)
        {
            Gson gson = new Gson();
            currentUser = gson.fromJson(serializedUser, User.class);
        }

    }


}
