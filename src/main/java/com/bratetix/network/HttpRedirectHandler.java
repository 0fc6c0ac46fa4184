package com.bratetix.network;

import org.apache.http.impl.client.DefaultRedirectHandler;

/**
 * 跟随服务器的重定向
 */
public class HttpRedirectHandler extends DefaultRedirectHandler {
}
