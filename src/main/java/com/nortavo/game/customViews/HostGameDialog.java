/*
 * Shows the host side of a multiplayer room: the room code, a message that depends on how many
 * players have joined, and a start button visible only in mode 2. Each setter stores its value and
 * updates the view if it already exists, and onCreate replays the stored values, so the setters
 * work before or after show. Copy, WhatsApp, share and start taps pass the room code or the start
 * request to a HostDialogListener, and back goes to onBack instead of closing the dialog.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortavo.queen.game.R;

public class HostGameDialog extends Dialog {
    private final Context context;
    private String roomCode;
    private int playerMode;
    private int playerCount;
    private HostDialogListener listener;
    private Button startButton;
    private TextView messageText;
    private TextView roomIdText;
    /**
     * A single handler instance serves all four buttons; it forwards to handleClick.
     */
    private View.OnClickListener clickListener = new HostClickHandler(); 
    public HostGameDialog(Context context, int playerMode) {
        // The style is fixed to SlidingDialog whatever the caller passes.
        super(context, R.style.SlidingDialog);
        this.playerMode = playerMode;
        this.context = context;
    }

    /**
     * The same stored code is what the copy, WhatsApp and share callbacks receive.
     */
    public void setRoomCode(String roomCode) {
        this.roomCode = roomCode;
        if (roomIdText != null){
            roomIdText.setText(roomCode);
        }
    }

    /**
     * Before onCreate only the mode is stored; onCreate calls this again to apply it to the
     * button.
     */
    public void setMode(int mode) {
        this.playerMode = mode;
        if (startButton != null){
            // Only mode 2 may start the game
            if (mode == 2){
                startButton.setVisibility(View.VISIBLE);
            }else {
                startButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counts 2, 3 and 4 each get their own message; any other value, including the default 0, gets
     * the one-player message.
     */
    public void setPlayerCount(int playerCount) {
        this.playerCount = playerCount;
        if (messageText != null){
            switch (playerCount){
                case 2:
                    messageText.setText(context.getString(R.string.roomMsg2P));
                    break;
                case 3:
                    messageText.setText(context.getString(R.string.roomMsg3P));
                    break;
                case 4:
                    messageText.setText(context.getString(R.string.roomMsg4P));
                    break;
                default:
                    messageText.setText(context.getString(R.string.roomMsg1P));
                    break;
            }
        }
    }

    public void setListener(HostDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_host);
        roomIdText = findViewById(R.id.roomId_hostDialog);
        startButton = findViewById(R.id.startGame_hostDialog);
         messageText = findViewById(R.id.message_hostDialog);
        // Values set before show are applied here, once the views exist.
        roomIdText.setText(roomCode);
        setMode(playerMode);
        setPlayerCount(playerCount);
        findViewById(R.id.copy_hostDialog).setOnClickListener(clickListener);
        findViewById(R.id.whatsApp_hostDialog).setOnClickListener(clickListener);
        findViewById(R.id.share_hostDialog).setOnClickListener(clickListener);
        startButton.setOnClickListener(clickListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                if (listener != null){
                    listener.onBack();
                }
                consumed = true;
                break;
            default:
                consumed = super.onKeyDown(keyCode, event);
                break;
        }
        return consumed;
    }

    private void handleClick(View view) {
        // Clicks from views that are not visible are ignored, so a hidden start button cannot
        // trigger onStart.
        if (view.getVisibility() == View.VISIBLE){
            switch (view.getId()){
                case R.id.copy_hostDialog:
                    if (listener != null){
                        listener.onCopy(roomCode);
                    }
                    break;
                case R.id.whatsApp_hostDialog:
                    if (listener != null){
                        listener.onWhatsApp(roomCode);
                    }
                    break;
                case R.id.share_hostDialog:
                    if (listener != null){
                        listener.onShare(roomCode);
                    }
                    break;
                case R.id.startGame_hostDialog:
                    if (listener != null){
                        listener.onStart();
                    }
                    break;
            }
        }
    }

    public interface HostDialogListener{
        void onCopy(String code);
        void onWhatsApp(String code);
        void onShare(String code);
        void onBack();
        void onStart();
    }

    class HostClickHandler implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            handleClick(v);
        }
    }
}
