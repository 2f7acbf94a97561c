/*
 * A servlet filter that guards every request with HTTP Basic login. The constructor builds the
 * exact header value once. doFilter compares each request's Authorization header with it, passes a
 * match on down the chain, and answers anything else with 401 and a challenge. init and destroy do
 * nothing.
 */
package com.garlatia.wififm.common;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets a request through only with HTTP Basic credentials equal to the given user and password.
 */
public class BasicAuthCredentials implements Filter {
    private final String expected;

    public BasicAuthCredentials(String user, String pass) {
        // For user "android" and pass "android" this is "Basic YW5kcm9pZDphbmRyb2lk". NO_WRAP
        // keeps a long value on one line, so no line break can spoil the match.
        expected = "Basic " + Base64.encodeToString(
                (user + ":" + pass).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // The header is compared as a whole string: a missing header (null) fails, and so does a
        // different case such as "basic".
        if (expected.equals(((HttpServletRequest) request).getHeader("Authorization"))) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletResponse res = (HttpServletResponse) response;
        // The challenge makes a browser ask the user for a login and retry.
        res.setHeader("WWW-Authenticate", "Basic realm=\"WiFi File Manager\"");
        res.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    @Override
    public void destroy() {
    }
}
