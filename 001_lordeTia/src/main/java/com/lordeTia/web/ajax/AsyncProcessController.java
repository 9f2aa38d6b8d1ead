/*
 * Exposes the notification events held by AsyncNotificationService as JSON under /ajax: a GET
 * returns the whole list and a DELETE clears it.
 */
package com.lordeTia.web.ajax;

import com.lordeTia.service.async.AsyncNotificationDto;
import com.lordeTia.service.async.AsyncNotificationService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/ajax", produces = MediaType.APPLICATION_JSON_VALUE)
public class AsyncProcessController {

    @Autowired
    private AsyncNotificationService asyncNotifyService;

    @GetMapping("/async/events")
    public @ResponseBody List<AsyncNotificationDto> findAllEvents() {
        return asyncNotifyService.findAllEvents();
    }

    /**
     * The body is always true with status 200 once removeAllEvents returns; an exception from the
     * service propagates instead of producing false.
     */
    @DeleteMapping("/async/events")
    public @ResponseBody ResponseEntity<Boolean> deleteAll() {
        asyncNotifyService.removeAllEvents();
        return new ResponseEntity<>(true, HttpStatus.OK);
    }


}
