/*
 * Contract for choosing a user session and later releasing that same selection.
 */
package com.lordeTia.ws.httpclient;

public interface UserSessionSelector {

    UserSessionSelection select();

    UserSessionRelease release(UserSessionSelection userSessionSelection);

}
