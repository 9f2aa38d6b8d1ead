/*
 * Controller with one POST endpoint that binds a ConfigurationInfo from the JSON body and passes
 * it to AsyncProcessService.validateSynchronization.
 */
package com.lordeTia.web.tester;

import com.lordeTia.service.async.AsyncProcessService;
import com.lordeTia.service.synchronization.validation.configuration.ConfigurationInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ConfigurationTesterController {

    @Autowired
    private AsyncProcessService asyncProcessService;

    @PostMapping(value = "/ajax/tester/configuration/test", produces = "application/json")
    public @ResponseBody
    void test(@RequestBody ConfigurationInfo info) {
        // The handler is void, so the response carries no validation outcome; whatever
        // validateSynchronization produces is not returned here.
        asyncProcessService.validateSynchronization(info);
    }

}
