/*
 * Raw third-party sign-in response; localExtraInfo is transient, so Gson neither fills nor writes
 * it and it carries only values set locally.
 */
package com.milera.hellorf.data.api.entity.passport;

public class ThirdLoginResultHelper extends SimpleResult {
    public Data data;
    public transient Object localExtraInfo;

    public static class Data extends LoginResultHelper.Data {
        public String third;
    }
}
