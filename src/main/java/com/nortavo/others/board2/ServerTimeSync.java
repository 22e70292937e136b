/*
 * Keeps a process-wide offset between this device's clock and the Firebase Realtime Database
 * server clock, read from the special /.info/serverTimeOffset location. startServerTimeSync
 * attaches a listener that refreshes the offset on each change, and stopServerTimeSync detaches
 * it. The first offset to arrive also fixes appStartTime, and getLocalTime adds the latest offset
 * to a given time.
 */
package com.nortavo.others.board2;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ServerTimeSync {

    private static final String TAG = "ServerTimeSyncer";

    // servertime ref
    private DatabaseReference mServerTimeOffsetReference;
    /**
     * Zero until the first snapshot with a value arrives; the listener rewrites it on each later
     * change.
     */
    private long mServerTimeOffset;
    /**
     * 0 means no offset has been received yet, and the listener checks that before recording the
     * start time.
     */
    private long appStartTime = 0;

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static ServerTimeSync serverTimeSyncer = new ServerTimeSync();

    public static ServerTimeSync getInstance() {
        return serverTimeSyncer;
    }

    private ServerTimeSync(){ }

    public long convertServerTimestampToLocal(long serverTimeStampMillis){
        return serverTimeStampMillis + 0; }

    /**
     * Example: with an offset of 250, an input of 1000 gives 1250.
     */
    public long getLocalTime(long serverTime){
        return serverTime + mServerTimeOffset;
    }

    public void startServerTimeSync(){
        // The null check means repeated calls attach the listener only once.
        if(mServerTimeOffsetReference == null) {
            mServerTimeOffsetReference = FirebaseDatabase.getInstance().getReference("/.info/serverTimeOffset");
            mServerTimeOffsetReference.addValueEventListener(mServerTimeOffsetListener);
        }
    }

    public void stopServerTimeSync(){
        if(mServerTimeOffsetReference != null) {
            mServerTimeOffsetReference.removeEventListener(mServerTimeOffsetListener);
            // Clearing the reference lets a later startServerTimeSync attach the listener again.
            mServerTimeOffsetReference = null;
        }
    }

    /**
     * the time the app was opened
     * this is server time
     * It is set only once, when the first offset arrives.
     */

    public long getAppStartTime(){
        return appStartTime;
    }

    private void setAppStartTime(long time){
        appStartTime = time;
    }

    private final ValueEventListener mServerTimeOffsetListener = new ServerTimeListener();

    class ServerTimeListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // getValue(Long.class) is unboxed into a long, so a missing value must be skipped to
            // avoid a NullPointerException. The log line below still runs and reports the previous
            // offset.
            if(dataSnapshot != null && dataSnapshot.getValue() != null) {
                mServerTimeOffset = dataSnapshot.getValue(Long.class);
                if(getAppStartTime() == 0){
                    setAppStartTime(System.currentTimeMillis() + mServerTimeOffset);
                }
            }

            Log.i(TAG, "Server time offset set to: " + mServerTimeOffset);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.w(TAG, "Server time sync cancelled");
        }
    }
}
