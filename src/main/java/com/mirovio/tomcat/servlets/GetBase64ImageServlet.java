/*
 * Builds an image data URI from a file under the content root, reached by the filter's forward,
 * which prefixes the original URI with "/base64image". The servlet strips that prefix, requires
 * the rest to start with "/content/", decodes it and checks the normalized path again. It then
 * probes the content type, requires it to contain "image", and streams the Base64 bytes after a
 * "data:" header. Each failure sets a 4xx or 5xx status and writes a one-line message via
 * writeErrorMsg.
 */
package com.mirovio.tomcat.servlets;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GetBase64ImageServlet extends HttpServlet {

    /**
     * Must equal the prefix the filter prepends, or the stripped path would keep a leftover
     * segment.
     */
    final static String REDIRECT_PATH_PREFIX = "/base64image";
    final static String TOMCAT_CONTENT_ROOT = "/content/";
    final Logger logger = Logger.getLogger(getClass());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String redirectedFileURI = request.getRequestURI();
        if (StringUtils.isEmpty(redirectedFileURI)) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writeErrorMsg(response, "File URI cannot be empty. ");
            return;
        }
        // For example, "/base64image/content/a.png" becomes "/content/a.png".
        String rawFileURI = redirectedFileURI.substring(REDIRECT_PATH_PREFIX.length());
        if (StringUtils.isEmpty(rawFileURI) || !rawFileURI.startsWith(TOMCAT_CONTENT_ROOT)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            writeErrorMsg(response, "Permission denied. ");
            return;
        }

        // A path keeps "+" as it is; only form data reads it as a space
        String fileURI = URLDecoder.decode(rawFileURI.replace("+", "%2B"));
        // The decoded path must not escape the content root (e.g. via "..")
        if (!Paths.get(fileURI).normalize().startsWith(TOMCAT_CONTENT_ROOT)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            writeErrorMsg(response, "Permission denied. ");
            return;
        }
        String contentType = null;
        try {
            // A null result means the type could not be determined; the next check then answers
            // 403.
            contentType = Files.probeContentType(Paths.get(fileURI));
        } catch (IOException e) {
            logger.error("Fail to probe content type. ", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        if (contentType == null || contentType.isEmpty()) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            writeErrorMsg(response, "Invalid file access for: " + fileURI);
            return;
        }

        // A substring match, so "image/png" or "image/jpeg" passes and "text/plain" does not.
        if (!contentType.contains("image")) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            writeErrorMsg(response, "Permission denied: access non-image files prohibited. ");
            return;
        }

        /**
         * Generate base64image for <img>
         */
        try (FileInputStream inputStream = new FileInputStream(fileURI);
                OutputStream outputStream = response.getOutputStream();) {
            logger.info("Encode image file with BASE64, file path " + fileURI);
            // The header comes first so the body reads like "data:image/png;base64,iVBOR...".
            IOUtils.write("data:" + contentType + ";base64,", outputStream, "UTF-8");
            byte[] imgBuf = IOUtils.toByteArray(inputStream);
            // The whole file is held in memory; n bytes encode to 4*ceil(n/3) characters, e.g. 10
            // bytes give 16.
            byte[] encodedImgBuf = Base64.getEncoder().encode(imgBuf);
            outputStream.write(encodedImgBuf);
            outputStream.flush();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writeErrorMsg(response, "Error: " + e.getMessage());
        }
    }

    /**
     * IllegalStateException is caught because getWriter throws it once getOutputStream has been
     * used for the same response.
     */
    private void writeErrorMsg(HttpServletResponse response, String errMsg) {
        try {
            response.getWriter().println(errMsg);
        } catch (IOException | IllegalStateException e) {
            logger.error("Failed to get response writer: ", e);
        }
    }

}
