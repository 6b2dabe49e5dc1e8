/*
 * Raw sign-in response as Gson parses it, with the uid nested in data.
 */
package com.milera.hellorf.data.api.entity.passport;

public class LoginResultHelper extends SimpleResult {
    public Data data;

    public static class Data {
        public int uid;
    }
}
