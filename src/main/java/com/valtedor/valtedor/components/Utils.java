/*
 * Static helpers that check email text, build avatar image URLs at a fixed set of sizes, and map a
 * card brand name to its logo drawable.
 */
package com.valtedor.valtedor.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.valtedor.valtedor.R;

public class Utils {

    public static final boolean isValidEmail(CharSequence target) {
        return TextUtils.isEmpty(target) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static final String constructAvatarUrl(Context context, String userId, int size){

        // The loop picks the first size strictly larger than the one requested, or else the
        // largest. So 100 gives 120, 120 gives 180 and 500 gives 360, and a request for 100 yields
        // a URL ending in "/120x120.jpg".
        int options[] = {90,120,180,240,360};

        for(int i =0; i < options.length; i++){
            if(size < options[i] || i == options.length -1){
                size = options[i];
                break;
            }
        }

        return context.getString(R.string.avatar_url) + userId + "/" + size + "x" + size + ".jpg";
    }


    public static final int resourceForCCBrand(String brand){

        if(brand != null){
            if(brand.equals("visa")){
                return R.drawable.visa;
            }else if(brand.equals("amex")){
                return R.drawable.amex;
            }else if(brand.equals("master_card")){
                return R.drawable.master_card;
            }else if(brand.equals("jcb")){
                return R.drawable.jcb;
            }else if(brand.equals("discover")){
                return R.drawable.discover;
            }
        }
        // A null or unrecognized brand returns 0, which Android never uses as a resource ID, so
        // callers can test for it.
        return 0;

    }

}
