// Host stand-in: seraph's remember-me cookies.
package com.atlassian.seraph.service.rememberme;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RememberMeService {
    void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, String username);
}
