/*
 * Gives the app's fragments one shared way to start a call. A number that PhoneUtils accepts and
 * whose normalized form is a key in the database's enhanced-call map opens the call editor screen.
 * Any other number is dialed directly. Subclasses call handleCallNumber from their own click
 * handlers.
 */
package com.mivavan.enhancedcalls.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.mivavan.enhancedcalls.database.Dbhelper;
import com.mivavan.enhancedcalls.model.CallInfo;
import com.mivavan.enhancedcalls.utils.CONST;
import com.mivavan.enhancedcalls.utils.PhoneUtils;

import java.util.HashMap;

public abstract class BaseFragment extends Fragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Both checks must pass to open the editor. Otherwise the number is dialed at once with no
     * priority, no mood, empty strings and -1.0 coordinates.
     */
    protected void handleCallNumber(String number, String contactName, Bitmap photo) {
        if (PhoneUtils.shouldHandleNumber(getActivity(), number) && isNumberUseEC(number)) {
            CallEditorActivity.show(getActivity(), number, contactName, photo);
        } else {
            PhoneUtils.makeCall(getActivity(),
                    number,
                    false,
                    CallInfo.NONE,
                    "",
                    CONST.MOOD_NONE,
                    "",
                    -1.0, -1.0, "","");
        }
    }

    /**
     * Reloads the whole map from the database on every call and tests the normalized number as a
     * key, so stored keys must use that same normalized form.
     */
    private boolean isNumberUseEC(String number) {
        HashMap<String, String> hashContactUseEC = Dbhelper.getInstance(getActivity()).getHashUseEC();
        if (hashContactUseEC.containsKey(PhoneUtils.normalizePhoneNumber(getActivity(), number))) {
            return true;
        }
        return false;

    }

}
