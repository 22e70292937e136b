/*
 * Callback pair: onResult delivers an Account, and onDone signals completion.
 */
package com.nortavo.game.cache;

import com.nortavo.others.model.Account;

public interface DataListener {

    void onResult(Account account);

    void onDone();
}
