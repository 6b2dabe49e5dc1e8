/*
 * Profile returned by getUserInfo, with field names matching the JSON keys. The cantact, mobile,
 * type, card_no1 and card_no2 fields match the keys UpdateUserInfoParamsBuilder sends.
 */
package com.milera.hellorf.data.api.entity;

import java.util.List;

public class User {
    public int uid;
    public String account;
    // 是否已完善信息
    public boolean perfect;
    public String email;
    public String name;
    public String cantact;
    public int type;
    public String mobile;
    public String card_no1;
    public String card_no2;
    /**
     * Kept as an int rather than a boolean, exactly as the server sends it.
     */
    public int is_pass;
    public String reason;
    public String front;
    public String back;
    public List<String> message;
    public int level;
}
