/*
 * String keys for the two ways of showing bus arrival data, list and queue.
 */
package com.lorvavex.mybuskaki.domain;

public class ViewType
{
    public static final String LIST = "list";
    public static final String QUEUE = "queue";
}
