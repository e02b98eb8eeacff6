// Stand-in for Android's hidden platform interface com.android.internal.telephony.ITelephony:
// only the two members the app calls below API 28. At run time the platform's own class is used.
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();

    void answerRingingCall();
}
