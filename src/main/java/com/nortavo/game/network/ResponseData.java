/*
 * Empty type that Gson fills for ApiResponse's data field; having no fields, it drops whatever the
 * payload contains.
 */
package com.nortavo.game.network;

public class ResponseData {
}
