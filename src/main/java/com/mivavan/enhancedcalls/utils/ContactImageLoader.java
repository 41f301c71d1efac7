/*
 * Loads a contact's photo by phone number on a background task, caches the Bitmap per number in a
 * map held by this loader, and shows it rounded in an ImageView. A default contact drawable is
 * shown when no photo is found. getPhoto returns only what an earlier load has already cached.
 */
package com.mivavan.enhancedcalls.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.mirivex.R;

import java.util.HashMap;

public class ContactImageLoader extends ContextWrapper {

    private HashMap<String, Bitmap> mMap = new HashMap<String, Bitmap>();

    public ContactImageLoader(Context base) {
        super(base);
    }

    public Bitmap getPhoto(String number) {
        return mMap.get(number);
    }

    public void loadPhoto(final String number, final ImageView img) {
        // Uses the loader itself as the context.
        loadPhoto(this, number, img);
    }

    public void loadPhoto(final Context c, final String number, final ImageView img) {
        new BaseTask.SimpleTask<Void, Bitmap>(c) {

            @Override
            protected Bitmap doInBackground(Void... arg0) {
                Bitmap bitmap;
                // A null result is cached as well, so a number without a photo is not looked up
                // again on later loads.
                if (!mMap.containsKey(number)) {
                    bitmap = ContactUtils.loadPhoto(getContext(), number);
                    mMap.put(number, bitmap);
                } else {
                    bitmap = mMap.get(number);
                }
                return bitmap;
            }

        }.setCallback(new TaskCallBack.SimplestTaskCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap result) {
                if (result != null) {
                    img.setImageBitmap(ImageHelper.getRoundedCornerBitmap(result, 48, c));
                } else {
                    img.setImageDrawable(c.getResources().getDrawable(R.drawable.ic_contact_picture_150));
                }
            }
        }).execute();
    }

}
