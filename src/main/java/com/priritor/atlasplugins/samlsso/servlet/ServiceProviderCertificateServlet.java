/*
 * Answers GET requests with the service provider certificate from the running configuration, sent
 * as a downloadable PEM attachment named samlssocert.pem.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceProviderCertificateServlet extends HttpServlet {

    private final RunningConfiguration pluginConfiguration;

    @Autowired
    public ServiceProviderCertificateServlet(RunningConfiguration pluginConfiguration) {
        super();
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // The PEM text is written as the configuration returns it; flushBuffer then commits the
        // headers and body at once.
        String certString = pluginConfiguration.getCertificatePEM();
        resp.setContentType("application/x-pem-file");
        resp.setHeader("Content-Disposition", "attachment; filename=\"samlssocert.pem\"");
        resp.getWriter().write(certString);
        resp.flushBuffer();
    }

}
