/*
 * Calls ThreadDumper.dumpAllStackTraces on request, then redirects to the dashboard with a query
 * flag the page can use to report success.
 */
package com.lordeTia.web;

import com.lordeTia.util.thread.ThreadDumper;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class DiagController {

    @RequestMapping("/diag/logThreadDump")
    public Object logThreadDump() {
        ThreadDumper.dumpAllStackTraces();
        return "redirect:/dashboard?threadDumpSuccessfullyLogged";
    }
}
