/*
 * Base for requests that render their fields either as a GET query string or as a POST body.
 */
package com.braroto.cmf.core.request;

/**
 * A request whose fields are sent as a query ("k=v&k=v", no leading '?') or as a POST body.
 */
public abstract class BasicRequest {

    public abstract String toHttpGetParams();

    public abstract String toHttpPostParams();
}
