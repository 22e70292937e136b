package com.nortavo.game.network;

import com.android.a.a.j;

/**
 * Declares nothing of its own; RequestManager passes an instance when creating the queue.
 */
public class NetworkStack extends j {
}
