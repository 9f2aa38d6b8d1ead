/*
 * Handles the root URL: visitors who are not logged in are redirected to /login, and everyone else
 * to /dashboard.
 */
package com.lordeTia.web;

import com.lordeTia.security.LordeTiaSecurityUtils;
import com.lordeTia.web.breadcrumbs.Breadcrumb;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@Breadcrumb(url = "/", key = "application.name")
public class HomeController {

    @RequestMapping("/")
    public String dashboard() {
        if (!LordeTiaSecurityUtils.isUserLoggedIn()) {
            return "redirect:/login";
        }
        return "redirect:/dashboard";
    }
}
