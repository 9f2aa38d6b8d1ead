/*
 * Serves a one-rule stylesheet that colours the top border of the custom-themed header with the
 * theme's configured colour.
 */
package com.lordeTia.web;

import com.lordeTia.service.themes.Theme;
import com.lordeTia.util.IOUtils;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class CustomStyleController {

    private final Theme theme;

    public CustomStyleController(Theme theme) {
        this.theme = theme;
    }

    @RequestMapping(value = "/dynamic/{fileName:customStyle\\.css}")
    public void customStyle(HttpServletResponse response) throws IOException {
        String color = theme.getColor();
        // With no colour set, nothing is written: the response goes out with an empty body and no
        // text/css content type.
        if (color != null && !color.isEmpty()) {
            response.setContentType("text/css");
            IOUtils.write(".headerFrame.customTheme{border-top-color:" + color + "}", response.getOutputStream(), StandardCharsets.UTF_8);
        }
    }
}
