/*
 * Extends embedded context shutdown by destroying two thread pool beans, serviceTaskExecutor and
 * then taskExecutor, before the base class closes the context. Each destroy is wrapped so that a
 * missing bean or a failing destroy is only logged to the console and does not stop the remaining
 * steps.
 */
package com.lordeTia.ws_impl;

import com.lordeTia.context.util.ConsoleLog;
import com.lordeTia.restart.EmbeddedContextHolder;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;

public class WsEmbeddedContextHolder extends EmbeddedContextHolder {

    @Override
    public void closeEmbeddedContext() {

        var ctx = getEmbeddedContext();

        closeDisposableBean(ctx, "serviceTaskExecutor", "shutdown SVC thread pool");

        closeDisposableBean(ctx, "taskExecutor", "shutdown Worker thread pool");

        super.closeEmbeddedContext();
    }

    public void closeDisposableBean(ApplicationContext ctx, String beanName, String desc) {
        try {
            ConsoleLog.log("Running a task: " + desc);
            DisposableBean bean = ctx.getBean(beanName, DisposableBean.class);
            try {
                bean.destroy();
            } catch (Exception e) {
                // A checked exception from destroy is wrapped here and then caught by the outer
                // catch, so it is logged with the same failure message.
                throw new RuntimeException(e);
            }
        } catch (Exception e) {
            ConsoleLog.log("Failed to run task: " + desc, e);
        }
    }
}
