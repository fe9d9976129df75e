/*
 * Supplies credentials when Java's networking asks for proxy authentication. The properties file
 * is read again on every request, so its current contents are used. Non-proxy requests, an
 * unreadable file or an empty user name give null, meaning no credentials.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.nms.util.FileConstants;
import com.adventnet.security.authorization.Coding;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Properties;

/**
 * Answers proxy authentication requests with the user name and password of conf/ProxyServer.properties
 * (written by RegionalServerHandler.updateProxyDetails, password coded with Coding.convertToNewBase).
 */
public class ProxyServerAuthenticator extends Authenticator {

    public static Authenticator getAuthenticator() {
        return new ProxyServerAuthenticator();
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        // Requests from servers rather than proxies get no credentials.
        if (getRequestorType() != RequestorType.PROXY) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(FileConstants.CONF_DIR + "ProxyServer.properties")) {
            p.load(in);
        } catch (Exception e) {
            return null;
        }
        String user = p.getProperty("username", "");
        if (user.equals("")) {
            return null;
        }
        String password = p.getProperty("password", "");
        // An empty password stays empty; any other value is decoded first.
        return new PasswordAuthentication(user, (password.equals("") ? "" : Coding.convertFromNewBase(password)).toCharArray());
    }
}
