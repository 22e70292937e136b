/*
 * Shows a full-screen dialog with a transparent background where the player edits a display name
 * and picks an avatar from a grid. Each change is saved to GamePreferences as soon as it happens.
 * The constructor builds the whole view at once through initViews, reading the saved avatar and
 * name to fill the picture and text field. Grid taps store the chosen avatar name and reload the
 * picture, and typing in the name field stores the text on every change. The login button does
 * nothing until setMenu supplies a LudoMenu; after a login result it copies the name from the
 * stored account into preferences and into the field.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nortavo.game.LudoMenu;
import com.nortavo.game.cache.AvatarNames;
import com.nortavo.game.cache.DataListener;
import com.nortavo.game.cache.GameImages;
import com.nortavo.game.cache.GamePreferences;
import com.nortavo.others.model.Account;
import com.nortavo.queen.game.R;

public class ProfileDialog extends Dialog {
    private ImageView userDpView;
    private EditText nameEdit;
    /**
     * The grid adapter and the item click handler both index this same array by position, so grid
     * cell n always maps to avatars[n].
     */
    private String[] avatars = AvatarNames.getAvatarNames();
    private LudoMenu menu;

    public ProfileDialog(Context context, int themeResId) {
        super(context, themeResId);
        initViews();
    }

    public void setMenu(LudoMenu menu) {
        this.menu = menu;
    }

    private void initViews() {
        // Window features must be requested before setContentView below, which is why these window
        // calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.user_profile_dialog);
        ImageView facebookLogin = findViewById(R.id.facebookLogin);
        facebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // menu stays null until setMenu is called, so before that the button ignores taps.
                if (menu != null)
                    menu.loginWithFallback(new DataListener() {
                        @Override
                        public void onResult(Account account) {
                            // The stored account is read back rather than using the callback's argument
                            Account storedAccount = GamePreferences.getInstance().loadUserData();
                            // The account's getN() value is saved and then read back, so the field
                            // shows exactly what was stored; setUserName then fires the
                            // TextWatcher, which stores the same text once more.
                            GamePreferences.getInstance().setName(menu, storedAccount.getN());
                            setUserName(GamePreferences.getInstance().getName(menu));
                        }

                        @Override
                        public void onDone() {
                        }
                    });
            }
        });
        findViewById(R.id.okk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        userDpView = findViewById(R.id.userDp);
        // Loads the saved avatar before the grid exists, so the dialog opens showing the current
        // choice.
        setUserDp(GamePreferences.getInstance().getAvatar(this.getContext()));

        nameEdit = findViewById(R.id.userNameEdit);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Saves on every keystroke rather than on dismiss, so closing through okk or back
                // needs no separate save step.
                GamePreferences.getInstance().setName(getContext(), s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The watcher is already attached, so this setText also triggers onTextChanged and writes
        // the same saved name back to preferences.
        setUserName(GamePreferences.getInstance().getName(this.getContext()));
        GridView gridView = findViewById(R.id.gridView);
        gridView.setAdapter(new AvatarAdapter(getContext(), avatars));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes avatars directly, matching getView in AvatarAdapter; for
                // example, tapping the third cell stores avatars[2].
                GamePreferences.getInstance().setAvatar(getContext(), avatars[position]);
                setUserDp(avatars[position]);
            }
        });
    }

    private void setUserDp(String userDp) {
        if (this.getContext() != null)
            GameImages.loadAvatar(this.getContext(), userDpView, userDp);
    }

    private void setUserName(String userName) {
        nameEdit.setText(userName);
    }

    /**
     * Grid adapter with one avatar image per name. getItem returns null and getItemId returns 0,
     * because the dialog's click listener looks up the avatars array by position instead.
     */
    static class AvatarAdapter extends BaseAdapter {
        String[] urls;
        Context context;

        public AvatarAdapter(Context context, String[] urls) {
            this.urls = urls;
            this.context = context;
        }

        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh view on every call without using convertView. It reuses the
            // loading_dialog layout, clearing its parent background and loading the avatar into
            // its indicator ImageView.
            convertView = LayoutInflater.from(context).inflate(R.layout.loading_dialog, parent, false);
            LinearLayout loading_parent = convertView.findViewById(R.id.loading_parent);
            loading_parent.setBackgroundColor(Color.TRANSPARENT);
            ImageView indicatorView = convertView.findViewById(R.id.indicator);
            GameImages.loadAvatar(context, indicatorView, urls[position]);
            return convertView;
        }
    }
}
