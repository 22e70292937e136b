/*
 * Shows the coin prize for each winning rank after a match, and closes when the background is
 * tapped. The caller passes the winner count at construction and the prize result through
 * setResult before the first show. Both must be ready then, because onCreate reads them once to
 * decide which rank rows stay visible and what they say. Each visible rank row shows one of the
 * result's coin values, highlighted in colour.
 */
package com.nortavo.game.customViews;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortavo.others.board2.CoinDistributionResult;
import com.nortavo.queen.game.R;

public class CoinDistributionDialog extends Dialog {

    private final int winnerCount;
    private CoinDistributionResult result;

    public CoinDistributionDialog(Context context, int winnerCount) {
        super(context, R.style.fullscreenTransparentDialog);
        this.winnerCount = winnerCount;
    }

   /**
    * This listener is created with the instance, before onCreate, so it already exists when the
    * views are wired. One shared listener serves both the background and the main body.
    */
   private View.OnClickListener outsideClickListener = new DismissClickListener();

    /**
     * Only the outer parent closes the dialog, through cancel, which also notifies any cancel
     * listener. A tap on the main body reaches this method but matches no case, so the tap is
     * consumed without closing the dialog.
     */
    private void handleClick(View view){
        switch (view.getId()){
            case R.id.parent_coinDistributionDialog:
            this.cancel();
                break;
        }
    }

    public void setResult(CoinDistributionResult distributionResult){
        this.result = distributionResult;
    }


    /**
     * This is an inner class so that it can reach the enclosing dialog's handleClick and cancel.
     */
    class DismissClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            handleClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_coin_distribution);
        LinearLayout win_parent_1 = this.findViewById(R.id.winner1Parent_coinDistributionDialog);
        LinearLayout win_parent_2 = this.findViewById(R.id.winner2Parent_coinDistributionDialog);
        LinearLayout win_parent_3 = this.findViewById(R.id.winner3Parent_coinDistributionDialog);
        LinearLayout win_parent_4 = this.findViewById(R.id.winner4Parent_coinDistributionDialog);
        TextView win_text_1 = this.findViewById(R.id.winner1Text__coinDistributionDialog);
        TextView win_text_2 = this.findViewById(R.id.winner2Text__coinDistributionDialog);
        TextView win_text_3 = this.findViewById(R.id.winner3Text__coinDistributionDialog);
        TextView win_text_4 = this.findViewById(R.id.winner4Text__coinDistributionDialog);
        this.findViewById(R.id.winner1Coin__coinDistributionDialog);
        this.findViewById(R.id.winner2Coin__coinDistributionDialog);
        this.findViewById(R.id.winner3Coin__coinDistributionDialog);
        this.findViewById(R.id.winner4Coin__coinDistributionDialog);

        this.findViewById(R.id.mainBody_coinDistributionDialog).setOnClickListener(outsideClickListener);
        this.findViewById(R.id.parent_coinDistributionDialog).setOnClickListener(outsideClickListener);

        // A count of N shows N minus one rank rows: with 3, rows 1 and 2 show C1 and C2, and rows
        // 3 and 4 are removed. Any other count, or a null result, leaves every row exactly as the
        // layout defines it.
        if(result!=null) {
            switch (winnerCount) {
                case 2:
                    win_parent_2.setVisibility(View.GONE);
                    win_parent_3.setVisibility(View.GONE);
                    win_parent_4.setVisibility(View.GONE);
                    win_text_1.setText(Html.fromHtml("1st Rank :   <font color='#f9c61d'>"+ result.getC1() + "</font>" ));
                    break;
                case 3:
                    win_parent_3.setVisibility(View.GONE);
                    win_parent_4.setVisibility(View.GONE);
                    win_text_1.setText(Html.fromHtml("1st Rank :   <font color='#f9c61d'>"+ result.getC1() + "</font>" ));
                    win_text_2.setText(Html.fromHtml("2nd Rank :   <font color='#f9c61d'>"+ result.getC2() + "</font>" ));
                    break;
                case 4:
                    win_parent_4.setVisibility(View.GONE);
                    win_text_1.setText(Html.fromHtml("1st Rank :   <font color='#f9c61d'>"+ result.getC1() + "</font>" ));
                    win_text_2.setText(Html.fromHtml("2nd Rank :   <font color='#f9c61d'>"+ result.getC2() + "</font>" ));
                    win_text_3.setText(Html.fromHtml("3rd Rank :   <font color='#f9c61d'>"+ result.getC3() + "</font>" ));
                    break;
            }
        }

    }

}
