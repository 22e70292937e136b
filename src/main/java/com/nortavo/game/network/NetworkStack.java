/*
 * HurlStack subclass that adds nothing, given to the Volley queue that RequestManager builds.
 */
package com.nortavo.game.network;

import com.android.volley.toolbox.HurlStack;

public class NetworkStack extends HurlStack {
}
