/*
 * Shows an incoming match invitation with its room code and entry fee, and passes the player's
 * choice to copy, reject or accept to a listener. Both values are read in onCreate, which runs on
 * the first show, so both setters must be called before that. None of the buttons closes the
 * dialog itself; closing is left to the listener.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.nortavo.queen.game.R;

public class ChallengeDialog extends Dialog {

    private String roomId;
    private String entryFee;
    private ChallengeActionListener listener;

    public ChallengeDialog(Context context, int themeResId) {
        super(context, R.style.SlidingDialog);
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setEntryFee(String entryFee) {
        this.entryFee = entryFee;
    }

    public void setListener(ChallengeActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fee is inserted as raw HTML inside a highlighting font tag, and %1s behaves like %s.
        // A fee that was never set prints as the text null.
        setContentView(R.layout.dialog_challenged);
        ((TextView)this.findViewById(R.id.challengeMsg_challengedDialog)).setText(Html.fromHtml(String.format("Your friend has invited you to a play a match. Entry fee is <font color='#f9c61d'>%1s</font> coins.", entryFee)));
        ((TextView)this.findViewById(R.id.challengeRoomId_challengedDialog)).setText(roomId);
        this.findViewById(R.id.reject_challengedDialog).setOnClickListener(clickListener);
        this.findViewById(R.id.accept_challengedDialog).setOnClickListener(clickListener);
        this.findViewById(R.id.copy_challengeDialog).setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only a fully visible button acts; a click on an INVISIBLE or GONE view is dropped
            // here.
            if(view.getVisibility()!= View.VISIBLE){
                return;
            }
            handleClick(view);
        }
    };

    /**
     * Every action does nothing while no listener is set. Accept passes both stored values, and
     * either stays null if its setter was never called.
     */
    private void handleClick(View view) {
        switch (view.getId()) {
            case R.id.copy_challengeDialog:
                if(listener!=null){
                    listener.onCopy(roomId);
                }
                break;
            case R.id.reject_challengedDialog:
                if(listener!=null){
                    listener.onReject();
                }
                break;
            case R.id.accept_challengedDialog:
                if(listener!=null){
                    listener.onAccept(roomId,entryFee);
                }
                break;
        }
    }

    public interface ChallengeActionListener{

        void onReject();

        void onAccept(String roomId, String entryFee);

        void onCopy(String gameRoomId);
    }
}
