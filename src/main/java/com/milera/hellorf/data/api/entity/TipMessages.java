/*
 * Payload of updateUserInfo, holding a list of message strings.
 */
package com.milera.hellorf.data.api.entity;

import java.util.List;

public class TipMessages {
    public List<String> message;
}
