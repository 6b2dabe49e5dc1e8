/*
 * Holds the check_result flag and its message as returned by getUserCheck.
 */
package com.milera.hellorf.data.api.entity;

public class UserCheck {
    public boolean check_result;
    public String check_result_message;
}
