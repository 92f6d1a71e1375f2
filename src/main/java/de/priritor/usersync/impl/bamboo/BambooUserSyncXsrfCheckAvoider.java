/*
 * On a GET request held in Bamboo's per-thread request cache whose X-Atlassian-Token header is not
 * no-check, puts in a wrapper that reports no-check for that header. Every other header is passed
 * through to the original request. Requests that are absent, are not GET, or already carry
 * no-check are left as they are.
 */
package de.priritor.usersync.impl.bamboo;

import com.atlassian.bamboo.util.RequestCacheThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import de.priritor.usersync.impl.UserSyncXsrfCheckAvoider;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

@BambooComponent
@ExportAsService(UserSyncXsrfCheckAvoider.class)
public class BambooUserSyncXsrfCheckAvoider implements UserSyncXsrfCheckAvoider {
    @Override
    public void avoidXsrfCheck() {
        HttpServletRequest request = RequestCacheThreadLocal.getRequest();
        if (request != null
            && Objects.equals(request.getMethod(), "GET")
            && !Objects.equals(request.getHeader("X-Atlassian-Token"), "no-check")
        ) {
            HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper(request) {
                @Override
                public String getHeader(String name) {
                    if ("X-Atlassian-Token".equals(name)) {
                        return "no-check";
                    }
                    return request.getHeader(name);
                }
            };

            // Only code that later reads the request from RequestCacheThreadLocal sees the
            // wrapper.
            RequestCacheThreadLocal.update(requestWrapper);
        }
    }
}
