package com.mirovio.tomcat.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This is simple http filter example that will check if we have an
 * 'responseType' parameter in the http request set to a value of 'BASE64'. If
 * that is true we will send the request to a resource we added under
 * '/base64image' to be processed.
 */
public class Base64ImageFilter implements Filter {

    final static String PARAM_RESPONSE_TYPE = "responseType";
    final static String TYPE_BASE64 = "BASE64";
    // We will redirect the request to this path
    final static String REDIRECT_PATH_PREFIX = "/base64image";

    Logger logger = Logger.getLogger(getClass());

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        logger.debug("Base64ImageFilter init() called. ");
    }

    @Override
    public void destroy() {
        logger.debug("Base64ImageFilter destroy() called. ");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        // The cast assumes an HTTP request; any other request type fails here with a
        // ClassCastException.
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        String requestURI = httpServletRequest.getRequestURI();

        String responseType = request.getParameter(PARAM_RESPONSE_TYPE);
        if (isBase64ImageRequest(requestURI, responseType)) {
            logger.debug("Forward BASE64 request... ");
            // The full request URI is appended to the prefix, e.g. "/content/a.png" becomes
            // "/base64image/content/a.png". GetBase64ImageServlet strips the same prefix, so both
            // constants must stay equal.
            httpServletRequest.getRequestDispatcher(REDIRECT_PATH_PREFIX + requestURI)
                    .forward(httpServletRequest, response);
        } else {
            logger.debug("Continuing with rest of the filters in the filter chain. ");
            filterChain.doFilter(request, response);
        }
    }

    /**
     * True only for a non-empty URI with a BASE64 responseType; every other request goes down the
     * chain unchanged.
     */
    private boolean isBase64ImageRequest(String requestURI, String responseType) {
        if (StringUtils.isEmpty(requestURI)) {
            logger.error("requestURI error");
            return false;
        }

        if (StringUtils.isEmpty(responseType)) {
            logger.debug("Continuing with rest of the filters in the filter chain. ");
            return false;
        }

        // The match ignores case, so "base64" also forwards.
        if (!TYPE_BASE64.equalsIgnoreCase(responseType)) {
            logger.info("Not for " + TYPE_BASE64 + " file. No need to forward to " + REDIRECT_PATH_PREFIX + ". ");
            return false;
        }

        return true;
    }

}
